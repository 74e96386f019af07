/*
 * Formats the current moment in the default time zone with a new formatter on each call, so no
 * formatter is shared between threads.
 */
package com.pridalia.dps.mobile.sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimePickerUtil {

    /**
     * The current local time, as "yyyy-MM-dd HH:mm:ss".
     */
    fun getCurrentTime(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}

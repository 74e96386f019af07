/*
 * Keeps plain strings in the app-private "threshold_limit" preferences; each call opens that file
 * by name.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.content.Context

/**
 * The threshold limits and the cached contacts
 */
object ThresholdLimitPreference {

    private fun preferences(context: Context) =
        context.getSharedPreferences("threshold_limit", Context.MODE_PRIVATE)

    /**
     * The value saved, or ""
     */
    fun getLimit(context: Context, key: String): String =
        preferences(context).getString(key, "") ?: ""

    fun save(key: String, value: String, context: Context) {
        // apply saves in the background, but reads made right after still see the new value.
        preferences(context).edit().putString(key, value).apply()
    }
}

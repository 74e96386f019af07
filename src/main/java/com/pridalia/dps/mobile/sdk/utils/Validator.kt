/*
 * Holds one check: null, empty or whitespace-only names fail.
 */
package com.pridalia.dps.mobile.sdk.utils

object Validator {

    /**
     * A contact name is kept when it has some text.
     */
    fun validateName(name: String?): Boolean = !name.isNullOrBlank()
}

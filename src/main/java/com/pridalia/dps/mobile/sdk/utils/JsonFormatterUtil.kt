package com.pridalia.dps.mobile.sdk.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Class for formatting the given bean object to its equivalent JSON representation
 */
object JsonFormatterUtil {

    /**
     * method to get the JSON format of the passed Bean object
     */
    @Throws(JSONException::class, IllegalAccessException::class)
    fun toJson(bean: Any): JSONObject {

        val jsonObject = JSONObject()

        // Inherited fields are not read.
        for (field in bean::class.java.declaredFields) {
            field.isAccessible = true
            val value = field[bean]
            // Skips values whose text is "null"; others are stored as strings, so 5 becomes "5".
            if("$value" != "null")
                jsonObject.put(field.name, "$value")
        }

        return jsonObject
    }
}

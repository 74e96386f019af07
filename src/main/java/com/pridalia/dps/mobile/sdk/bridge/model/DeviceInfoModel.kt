/*
 * A mutable holder whose six text fields all start null and are filled one at a time by whoever
 * builds it.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

/**
 * Carrier, os or phone info; what stays null is left out of the JSON
 */
class DeviceInfoModel {
    var name: String? = null
    var mcc: String? = null
    var mnc: String? = null
    var version: String? = null
    var model: String? = null
    var resolution: String? = null
}

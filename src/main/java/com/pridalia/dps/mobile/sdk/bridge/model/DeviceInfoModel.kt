package com.pridalia.dps.mobile.sdk.bridge.model

/**
 * One part of the device info (carrier, os or phone); what is not set stays null and is left out of its JSON.
 */
class DeviceInfoModel {
    var name: String? = null
    var mcc: String? = null
    var mnc: String? = null
    var version: String? = null
    var model: String? = null
    var resolution: String? = null
}

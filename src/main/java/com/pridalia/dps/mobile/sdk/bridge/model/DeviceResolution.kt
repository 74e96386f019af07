package com.pridalia.dps.mobile.sdk.bridge.model

/**
 * Screen size of the device.
 */
class DeviceResolution(var width: Float = 0f, var height: Float = 0f)

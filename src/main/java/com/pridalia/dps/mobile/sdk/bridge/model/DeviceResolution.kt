/*
 * Holds a screen width and height as floats, both zero unless given.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

class DeviceResolution(var width: Float = 0f, var height: Float = 0f)

/*
 * Gathers carrier, OS, phone and SSID details into one JSON object. The object is handed as a
 * quoted string to the page's callbackDeviceInfo one second later on the main thread.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.os.Handler
import android.os.Looper

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.DeviceInfoUtil
import com.pridalia.dps.mobile.sdk.utils.JsonFormatterUtil

import org.json.JSONObject

class DeviceInfoHandlerImpl(
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : DeviceInfoHandler {

  override fun getDeviceInfo() {
    val jsonObject = JSONObject()

    // The carrier, os and phone values are nested as JSON through JsonFormatterUtil, while the
    // ssid is stored exactly as DeviceInfoUtil returns it.
    jsonObject.put("carrier", JsonFormatterUtil.toJson(DeviceInfoUtil.getCarrier(fragment.requireContext())))
    jsonObject.put("os", JsonFormatterUtil.toJson(DeviceInfoUtil.getOs()))
    jsonObject.put("phone", JsonFormatterUtil.toJson(DeviceInfoUtil.getPhoneInfo(fragment.requireContext())))
    jsonObject.put("ssid", DeviceInfoUtil.getSSID(fragment.requireContext()))

    // Pass the JSON text as a properly escaped JS string literal
    val deviceInfo = JSONObject.quote(jsonObject.toString())
    // The delayed post means evaluateJS always runs on the main thread, whatever thread the bridge
    // call arrived on.
    Handler(Looper.getMainLooper()).postDelayed({
      evaluateJS("callbackDeviceInfo({deviceInfo: $deviceInfo})")
    }, 1000)
  }
}

/*
 * Defines the bridge call through which the page requests device information.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface DeviceInfoHandler {

  /**
   * Fetch and notify device info.
   */
  @JavascriptInterface
  fun getDeviceInfo()
}

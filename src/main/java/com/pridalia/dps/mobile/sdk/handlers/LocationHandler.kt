/*
 * Defines the bridge call through which the page asks for the device location.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface LocationHandler {

  /**
   * Fetch and notify location.
   */
  @JavascriptInterface
  fun getLocation()
}

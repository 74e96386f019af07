package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface SessionHandler {

  /**
   * The page's session has ended: close the bridge.
   */
  @JavascriptInterface
  fun sessionTimeout(tag: String?)
}

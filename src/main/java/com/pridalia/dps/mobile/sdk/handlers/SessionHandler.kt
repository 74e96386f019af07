/*
 * Declares the call the page makes when its session ends, with an optional tag.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface SessionHandler {

  /**
   * Close the bridge when the session ends.
   */
  @JavascriptInterface
  fun sessionTimeout(tag: String?)
}

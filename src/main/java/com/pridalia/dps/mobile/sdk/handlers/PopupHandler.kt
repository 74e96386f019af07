/*
 * Declares the page's call that closes the bridge.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface PopupHandler {

  /**
   * Close the bridge.
   */
  @JavascriptInterface
  fun dismissPopup()
}

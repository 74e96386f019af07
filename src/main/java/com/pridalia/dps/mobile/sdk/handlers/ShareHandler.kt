/*
 * Declares the page's print and share calls; images come base64-encoded, and the optional text and
 * url travel with the shared content.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface ShareHandler {

  /**
   * Print the image.
   */
  @JavascriptInterface
  fun printPhoto(base64Image: String, text: String?, url: String?)

  /**
   * Share the image.
   */
  @JavascriptInterface
  fun sharePhoto(base64Image: String, text: String?, url: String?)

  /**
   * Share the text.
   */
  @JavascriptInterface
  fun shareText(text: String, url: String?)
}

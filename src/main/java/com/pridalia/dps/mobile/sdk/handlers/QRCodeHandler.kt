/*
 * Declares the page's two QR code calls, one using the camera and one the gallery.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface QRCodeHandler {

  /**
   * Scan and notify a QR code.
   */
  @JavascriptInterface
  fun scanQRCode()

  /**
   * Notify the QR code of a gallery image.
   */
  @JavascriptInterface
  fun selectQRCodeFromPhotos()
}

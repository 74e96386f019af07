package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface QRCodeHandler {

  /**
   * Take a picture and notify the text of the QR code in it.
   */
  @JavascriptInterface
  fun scanQRCode()

  /**
   * Pick an image from the gallery and notify the text of the QR code in it.
   */
  @JavascriptInterface
  fun selectQRCodeFromPhotos()
}

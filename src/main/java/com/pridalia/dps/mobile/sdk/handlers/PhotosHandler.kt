package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface PhotosHandler {

  /**
   * Pick an image from the gallery and notify it, scaled down to fit maxWidth x maxHeight.
   */
  @JavascriptInterface
  fun selectFromPhotos(maxWidth: Int, maxHeight: Int)

  /**
   * Take a picture and notify it, scaled down to fit maxWidth x maxHeight.
   */
  @JavascriptInterface
  fun takePhoto(maxWidth: Int, maxHeight: Int)
}

/*
 * Declares the page's two image calls; each passes the largest width and height, in pixels, that
 * the returned image may have.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface PhotosHandler {

  /**
   * Notify a gallery image, scaled down to fit.
   */
  @JavascriptInterface
  fun selectFromPhotos(maxWidth: Int, maxHeight: Int)

  /**
   * Take and notify a photo, scaled down to fit.
   */
  @JavascriptInterface
  fun takePhoto(maxWidth: Int, maxHeight: Int)
}

package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface PermissionsHandler {

  /**
   * Notify which of the contact, camera, gallery and location permissions are granted.
   */
  @JavascriptInterface
  fun checkPermissions()
}

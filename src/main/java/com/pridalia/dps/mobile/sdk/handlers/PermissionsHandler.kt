/*
 * Declares the page's one call for reading permission states.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface PermissionsHandler {

  /**
   * Notify which permissions are granted.
   */
  @JavascriptInterface
  fun checkPermissions()
}

package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface ContactsHandler {

  /**
   * Read, cache and notify every contact.
   */
  @JavascriptInterface
  fun getContacts()

  /**
   * Pick one contact and notify the phone number or e-mail chosen from it.
   */
  @JavascriptInterface
  fun getOneContact()
}

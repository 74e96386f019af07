/*
 * Declares the two contact calls the page can make through the WebView's JavaScript interface.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.webkit.JavascriptInterface

interface ContactsHandler {

  /**
   * Fetch, cache and notify contacts.
   */
  @JavascriptInterface
  fun getContacts()

  /**
   * Pick and notify one contact.
   */
  @JavascriptInterface
  fun getOneContact()
}

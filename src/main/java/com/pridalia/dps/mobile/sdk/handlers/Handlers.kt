/*
 * Provides one object that the web view can call and that implements every bridge interface. Each
 * call is forwarded unchanged to a dedicated delegate. All delegates are built once with this
 * object. Most share the fragment and the evaluateJS callback, except the share delegate, which
 * takes the Activity, and the popup and session delegates, which take only the fragment. No method
 * returns a value, and as DeviceInfoHandlerImpl shows, results reach the page through evaluateJS.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.app.Activity
import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class Handlers(
  private val activity: Activity,
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : DeviceInfoHandler, PermissionsHandler, ContactsHandler, LocationHandler,
  QRCodeHandler, PhotosHandler, ShareHandler, PopupHandler, SessionHandler {
  /**
   * There is one instance of each delegate for the life of this object, so repeated calls from the
   * page reach the same instance.
   */
  private val deviceInfoHandler = DeviceInfoHandlerImpl(fragment, evaluateJS)
  private val permissionsHandler = PermissionsHandlerImpl(fragment, evaluateJS)
  private val contactsHandler = ContactsHandlerImpl(fragment, evaluateJS)
  private val locationHandler = LocationHandlerImpl(fragment, evaluateJS)
  private val qrCodeHandler = QRCodeHandlerImpl(fragment, evaluateJS)
  private val photosHandler = PhotosHandlerImpl(fragment, evaluateJS)
  private val shareHandler = ShareHandlerImpl(activity)
  private val popupHandler = PopupHandlerImpl(fragment)
  private val sessionHandler = SessionHandlerImpl(fragment)

  @JavascriptInterface
  override fun getDeviceInfo() {
    deviceInfoHandler.getDeviceInfo()
  }

  @JavascriptInterface
  override fun checkPermissions() {
    permissionsHandler.checkPermissions()
  }

  @JavascriptInterface
  override fun getContacts() {
    contactsHandler.getContacts()
  }

  /**
   * Both contact calls go to the same contactsHandler instance.
   */
  @JavascriptInterface
  override fun getOneContact() {
    contactsHandler.getOneContact()
  }

  @JavascriptInterface
  override fun getLocation() {
    locationHandler.getLocation()
  }

  @JavascriptInterface
  override fun scanQRCode() {
    qrCodeHandler.scanQRCode()
  }

  @JavascriptInterface
  override fun selectQRCodeFromPhotos() {
    qrCodeHandler.selectQRCodeFromPhotos()
  }

  /**
   * The page's maxWidth and maxHeight are passed on without checks or changes.
   */
  @JavascriptInterface
  override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
    photosHandler.selectFromPhotos(maxWidth, maxHeight)
  }

  @JavascriptInterface
  override fun takePhoto(maxWidth: Int, maxHeight: Int) {
    photosHandler.takePhoto(maxWidth, maxHeight)
  }

  /**
   * The page may pass null for text and url, and both are forwarded as they are.
   */
  @JavascriptInterface
  override fun printPhoto(base64Image: String,text: String?,url: String?) {
    shareHandler.printPhoto(base64Image,text,url)
  }

  @JavascriptInterface
  override fun sharePhoto(base64Image: String,text: String?,url: String?) {
    shareHandler.sharePhoto(base64Image,text,url)
  }

  @JavascriptInterface
  override fun shareText(text: String, url: String?) {
    shareHandler.shareText(text, url)
  }

  @JavascriptInterface
  override fun dismissPopup() {
    popupHandler.dismissPopup()
  }

  @JavascriptInterface
  override fun sessionTimeout(tag: String?) {
    sessionHandler.sessionTimeout(tag)
  }
}

/*
 * Closes the bridge fragment by posting dismiss to the main looper, because page calls arrive off
 * the main thread.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.os.Handler
import android.os.Looper

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class PopupHandlerImpl(private val fragment: BridgeFragment) : PopupHandler {

  override fun dismissPopup() {
    Handler(Looper.getMainLooper()).post { fragment.dismiss() }
  }
}

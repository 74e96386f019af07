/*
 * Closes the bridge fragment on the main looper, where dismiss must run, when the page reports its
 * session ended.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.os.Handler
import android.os.Looper

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class SessionHandlerImpl(private val fragment: BridgeFragment) : SessionHandler {

  override fun sessionTimeout(tag: String?) {
    Handler(Looper.getMainLooper()).post { fragment.dismiss() }
  }
}

/*
 * Tells the page, as quoted JSON, whether each named permission in PermissionUtil.permissions is
 * granted, without prompting for any.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.os.Handler
import android.os.Looper

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil

import org.json.JSONObject

class PermissionsHandlerImpl(
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : PermissionsHandler {

  override fun checkPermissions() {
    val jsonObject = JSONObject()
    // Keys follow the map's order: contact, camera, gallery, location.
    PermissionUtil.permissions.forEach { (name, permission) ->
      jsonObject.put(name, PermissionUtil.isGranted(fragment.requireContext(), permission))
    }

    val permissions = JSONObject.quote(jsonObject.toString())
    // The script is posted to the main looper, because page calls arrive on another thread.
    Handler(Looper.getMainLooper()).post {
      evaluateJS("callbackPermissions({permissions: $permissions})")
    }
  }
}

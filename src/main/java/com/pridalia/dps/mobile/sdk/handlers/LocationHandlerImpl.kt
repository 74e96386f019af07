/*
 * Sends the page one current location fix once the "location" permission is granted. It alerts
 * instead when location services are off. The fix comes from LocationManagerCompat and goes back
 * as latitude and longitude JSON.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.annotation.SuppressLint
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil

import org.json.JSONObject

class LocationHandlerImpl(
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : LocationHandler {

  /**
   * The suppression relies on requestPermission running the block only once ACCESS_FINE_LOCATION
   * is granted.
   */
  @SuppressLint("MissingPermission")
  override fun getLocation() {
    PermissionUtil.requestPermission(fragment, "location") {
      val activity = fragment.requireActivity()
      if (!PermissionUtil.isLocationEnabled(activity)) {
        PermissionUtil.alertDialogue(activity, "", "Location is turned off, Turn on the location to proceed", "Ok")
      } else {
        // The fix is asked of the GPS provider only, and the callback runs on the main thread's
        // executor.
        LocationManagerCompat.getCurrentLocation(
          activity.getSystemService(LocationManager::class.java)!!,
          LocationManager.GPS_PROVIDER,
          null,
          ContextCompat.getMainExecutor(activity)
        ) { location ->
          if (location != null) {
            // Reached only for a non-null fix; otherwise nothing is sent.
            val jsonObject = JSONObject()
            jsonObject.put("latitude", location.latitude)
            jsonObject.put("longitude", location.longitude)
            evaluateJS("callbackLocation({location: ${JSONObject.quote(jsonObject.toString())}})")
          }
        }
      }
    }
  }
}

/*
 * Shared helpers for the handlers. requestPermission is the gate every guarded call passes
 * through, on the main thread. It runs the action when the permission is granted, and alerts when
 * an earlier denial is stored in ThresholdLimitPreference. Otherwise it asks the system once and
 * stores a denial. launchForResult registers a one-shot launcher on the activity's registry, used
 * both by that prompt and by the pickers and the camera.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

/**
 * Utility class for the permissions, services and dialogs of the handlers
 */
object PermissionUtil {

    /**
     * The permission of each name; its threshold limit is "threshold_limit_<name>"
     */
    val permissions = mapOf(
        "contact" to Manifest.permission.READ_CONTACTS,
        "camera" to Manifest.permission.CAMERA,
        "gallery" to if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE,
        "location" to Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Makes each registry key unique ("bridge_0", "bridge_1" and so on); it only grows and is
     * shared by every fragment.
     */
    private var launches = 0

    fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs onGranted on the main thread once granted; a denial sets the threshold limit, which then alerts
     */
    fun requestPermission(fragment: BridgeFragment, name: String, onGranted: () -> Unit) {
        val activity = fragment.requireActivity()
        val key = "threshold_limit_$name"
        activity.runOnUiThread {
            // getValue throws for a name outside permissions, so only its four keys may be passed.
            if (isGranted(activity, permissions.getValue(name))) {
                onGranted()
            } else if (ThresholdLimitPreference.getLimit(activity, key) == "true") {
                alertDialogue(activity, "", "Permission for $name is turned off, Allow it in the app's Settings to proceed", "Ok")
            } else {
                // The answer arrives on the main thread; a denial for "contact" stores "true"
                // under "threshold_limit_contact".
                launchForResult(fragment, ActivityResultContracts.RequestPermission(), permissions.getValue(name)) {
                    if (it) onGranted() else ThresholdLimitPreference.save(key, "true", activity)
                }
            }
        }
    }

    /**
     * The activity's registry accepts a registration at any time, unlike a fragment's
     * registerForActivityResult, which must run before the fragment is created.
     */
    fun <I, O> launchForResult(fragment: BridgeFragment, contract: ActivityResultContract<I, O>, input: I, callback: (O) -> Unit) {
        lateinit var launcher: ActivityResultLauncher<I>
        launcher = fragment.requireActivity().activityResultRegistry.register("bridge_${launches++}", contract) {
            // The launcher is unregistered before the callback runs. That frees its key, and a
            // callback that launches the next request, such as a permission grant opening a
            // picker, gets a fresh key.
            launcher.unregister()
            callback(it)
        }
        launcher.launch(input)
    }

    /**
     * True only for an active, connected network; no active network gives false.
     */
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /**
     * Posted to the UI thread, so any thread may alert; the button just closes the dialog.
     */
    fun alertDialogue(activity: Activity, title: String, message: String, button: String) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button, null).show()
        }
    }

    fun checkPermissionForLocation(context: Context): Boolean =
        isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Checks that location services are on, whatever the permission state.
     */
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java)!!)
}

package com.pridalia.dps.mobile.sdk

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.Intent
import com.pridalia.dps.mobile.sdk.utils.ThresholdLimitPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PermissionsTest : BridgeTest() {

    @Test
    fun checkPermissionsTellsThePageWhichAreGranted() {
        grant(CAMERA, ACCESS_FINE_LOCATION)
        open().checkPermissions()
        idle()
        assertEquals("""{"contact":false,"camera":true,"gallery":false,"location":true}""",
            callback("callbackPermissions").toString())
    }

    @Test
    fun aDenialSavesTheThresholdAndTheNextCallAlertsWithoutAsking() {
        val bridge = open()
        bridge.getContacts()
        answerPermission(false)
        assertEquals("true", ThresholdLimitPreference.getLimit(activity, "threshold_limit_contact"))
        bridge.getContacts()
        idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("Permission for contact is turned off, Allow it in the app's Settings to proceed", alert())
    }

    @Test
    fun aGrantGoesOnToTheJob() {
        open().getOneContact()
        answerPermission(true)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun theBridgeRecreatedWithoutItsActivityResetsTheThresholds() {
        open()
        ThresholdLimitPreference.save("threshold_limit_camera", "true", activity)
        activity.recreate()
        idle()
        assertEquals("false", ThresholdLimitPreference.getLimit(activity, "threshold_limit_camera"))
    }
}

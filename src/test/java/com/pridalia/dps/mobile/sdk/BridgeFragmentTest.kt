package com.pridalia.dps.mobile.sdk

import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

class BridgeFragmentTest : BridgeTest() {

    @Test
    fun opensThePageAsAPopupAndFollowsLinksInside() {
        open()
        val loading = fragment.requireView().findViewById<View>(R.id.loading)!!
        assertEquals("https://example.com/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val window = fragment.dialog!!.window!!.attributes
        assertEquals((activity.resources.displayMetrics.heightPixels * 0.8).toInt(), window.height)
        assertEquals(Gravity.BOTTOM, window.gravity)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/app")
        assertEquals(View.GONE, loading.visibility)
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.com/next "))
        idle()
        assertEquals("https://example.com/next", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, loading.visibility)
    }

    @Test
    fun withoutNetworkAlertsInsteadOfLoading() {
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        open()
        assertEquals("Mobile data is turned off, Turn on the mobile data to proceed", alert())
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun getDeviceInfoHandsThePageCarrierOsPhoneAndSsid() {
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        telephony.setSimOperator("310260")
        telephony.setSimOperatorName("Carrier One")
        open().getDeviceInfo()
        idle()
        val info = callback("callbackDeviceInfo")
        assertEquals("""{"name":"Carrier One","mcc":"310","mnc":"260"}""", info["carrier"].toString())
        assertEquals("VANILLA_ICE_CREAM", info.getJSONObject("os")["name"])
        assertEquals(Build.MANUFACTURER, info.getJSONObject("phone")["name"])
        assertEquals("", info["ssid"])
    }

    @Test
    fun dismissPopupFromThePageThreadClosesTheBridge() {
        val bridge = open()
        thread { bridge.dismissPopup() }.join()
        idle()
        assertFalse(fragment.isAdded)
    }

    @Test
    fun sessionTimeoutClosesTheBridge() {
        val bridge = open()
        thread { bridge.sessionTimeout("expired") }.join()
        idle()
        assertFalse(fragment.isAdded)
    }
}

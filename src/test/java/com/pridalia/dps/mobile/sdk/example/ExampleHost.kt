/*
 * Runs a Robolectric test that opens a host activity showing a BridgeFragment for the URL in the
 * "url" system property. The test drains the main looper, calls getDeviceInfo on the WebView's
 * JavaScript interface, and prints the loaded URL and the last evaluated script.
 */
package com.pridalia.dps.mobile.sdk.example

import android.content.Intent
import android.os.*
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.handlers.Handlers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "url" extra gives null, which goes to BridgeConfig as is.
        BridgeFragment(this, BridgeConfig(intent.getStringExtra("url")), true).show(supportFragmentManager, "bridge")
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val url = System.getProperty("url", "https://example.com/")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra("url", url)).setup().get()
        // Running queued main-thread work commits the fragment transaction, so the tag lookup
        // finds it.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("bridge") as BridgeFragment
        val webView = shadowOf(fragment.requireView().findViewById<WebView>(R.id.webView))
        println("WebView loaded: ${webView.lastLoadedUrl}")
        (webView.getJavascriptInterface("FTKAndroidInterface") as Handlers).getDeviceInfo()
        // Moving the clock forward one second lets delayed main-thread tasks run before the script
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Page got: ${webView.lastEvaluatedJavascript}")
    }
}

package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.handlers.Handlers
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.time.Duration

/** A host activity that shows the bridge as a popup, and what its page sees. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var activity: FragmentActivity
    lateinit var fragment: BridgeFragment
    lateinit var webView: WebView

    @Before
    fun host() {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /** Opens the bridge as a host app does; returns the page's FTKAndroidInterface. */
    fun open(): Handlers {
        fragment = BridgeFragment(activity, BridgeConfig(" https://example.com/app "), true)
        fragment.show(activity.supportFragmentManager, "bridge")
        idle()
        webView = fragment.requireView().findViewById(R.id.webView)!!
        return shadowOf(webView).getJavascriptInterface("FTKAndroidInterface") as Handlers
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun page(): String? = shadowOf(webView).lastEvaluatedJavascript

    /** The JSON that the page got last, as `name({key: "<json>"})`. */
    fun callback(name: String): JSONObject {
        check(page()!!.startsWith("$name({")) { page()!! }
        return JSONObject(JSONTokener(page()!!.substringAfter(": ").removeSuffix("})")).nextValue() as String)
    }

    fun alert() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message.toString() }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** Answers the activity that the bridge started for a result. */
    fun answer(data: Intent?) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    fun answerPermission(granted: Boolean) {
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        val permissions = shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(names)!!
        if (granted) grant(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        answer(Intent().putExtra(names, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
    }
}

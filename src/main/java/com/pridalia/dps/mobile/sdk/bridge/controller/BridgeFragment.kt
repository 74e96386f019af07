/*
 * Hosts a WebView, either embedded or as a bottom popup, that loads config.url and keeps
 * navigation to that URL's host inside the view. Links to any other host are handed to an external
 * activity. A loading view is shown for each load and hidden when the page finishes. A Handlers
 * object is exposed to page scripts and given a function that runs script back in the WebView. The
 * fragment must be built with the secondary constructor to get an activity and config. When the
 * no-arg constructor is used, activity stays null, and view creation instead rewrites stored
 * threshold entries.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.handlers.Handlers
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil
import com.pridalia.dps.mobile.sdk.utils.ThresholdLimitPreference
import java.io.ByteArrayOutputStream

/**
 * It extends DialogFragment so the same class can be shown as a dialog when popup is set or
 * embedded like an ordinary fragment.
 */
open class BridgeFragment() : DialogFragment() {
    private var sharedPreferences: SharedPreferences? = null

    lateinit var config: BridgeConfig
    /**
     * This is set only by the secondary constructor. onViewCreated uses whether it is null to
     * choose between loading the page and rewriting the thresholds.
     */
    var activity: Activity? = null
    private var popup = false

    /**
     * config must be given here before the view is created, because onViewCreated and the link
     * check read config.url.
     */
    constructor(activity: Activity, config: BridgeConfig, popup : Boolean) : this() {
        this.activity = activity
        this.config = config
        this.popup = popup
        if(popup){
            isCancelable = true
        }
    }

    // The popup's dialog exists only once it is shown, so its window is set up here
    override fun onStart() {
        super.onStart()
        if (popup) dialog?.also { dialog ->
            dialog.window?.also{ window ->
                val metrics = resources.displayMetrics
                val width = metrics.widthPixels
                // The window is full width and 80% of the screen height, so a 2000-px-tall screen
                // gives a 1600-px window anchored to the bottom.
                val height = (metrics.heightPixels * 0.8).toInt()
                window.setLayout(width, height)
                window.setGravity(Gravity.BOTTOM)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bridge_view, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        view?.findViewById<WebView>(R.id.webView)?.saveState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {
            if (this.view?.findViewById<View>(R.id.webView) != null) {

                // The WebView is looked up again on every call through this.view, so once the view
                // is gone the call does nothing. The script's result is discarded.
                val evaluateJS: (String) -> Unit = { this.view?.findViewById<WebView>(R.id.webView)?.evaluateJavascript(it, null) }
                sharedPreferences = activity?.getSharedPreferences("zelle", Context.MODE_PRIVATE)
                val webView = view.findViewById<WebView>(R.id.webView)!!
                this.view?.findViewById<View>(R.id.loading)?.visibility = View.VISIBLE
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.settings.allowFileAccess = true
                webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                // Handlers receives the activity, this fragment and evaluateJS. Page scripts reach
                // it under the given interface name, and it can reply by running script.
                webView.addJavascriptInterface(Handlers(requireActivity(), this, evaluateJS), "FTKAndroidInterface")
                webView.webChromeClient = object : WebChromeClient() {
                    override fun onJsAlert(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?
                    ): Boolean {
                        return super.onJsAlert(view, url, message, result)
                    }

                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        Log.d("console message from WebView", "---------------->" + consoleMessage?.message())
                        Log.d("console message from WebView", "---------------->" + consoleMessage?.lineNumber())
                        return super.onConsoleMessage(consoleMessage)
                    }

                }
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        url: String?
                    ): Boolean {
                        val uri = Uri.parse(url!!.trim())
                        // Only the hosts are compared. A different host opens through ACTION_VIEW,
                        // and returning true keeps the WebView from loading it.
                        if (uri.host != Uri.parse(config.url!!.trim()).host) {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                            return true
                        }
                        this@BridgeFragment.view?.findViewById<View>(R.id.loading)?.visibility = View.VISIBLE
                        // The fragment loads same-host links itself, posted to the view's queue,
                        // so the loading view shown just before stays up until onPageFinished
                        // hides it.
                        webView.post { webView.loadUrl(url.trim()) }
                        return true
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        this@BridgeFragment.view?.findViewById<View>(R.id.loading)?.visibility = View.GONE
                    }
                }
                // The first load is posted only when a network is available. Otherwise the user
                // gets an alert and nothing is loaded.
                if (PermissionUtil.isNetworkAvailable(requireContext())) {
                    webView.post {
                        webView.loadUrl(config.url!!.trim())
                    }
                } else {

                    PermissionUtil.alertDialogue(
                        requireActivity(), "",
                        "Mobile data is turned off, Turn on the mobile data to proceed",
                        "Ok"
                    )
                }

            }
        }else{
            // These four keys are each passed through setThreshold in turn.
            setThreshold("threshold_limit_contact")
            setThreshold("threshold_limit_camera")
            setThreshold("threshold_limit_gallery")
            setThreshold("threshold_limit_location")

        }
    }

    /**
     * Below API 29 the image is read with MediaStore.getBitmap, and from API 29 with ImageDecoder.
     * Both paths read through activity's content resolver.
     */
    fun getBitmapFromUri(data: Uri): Bitmap {
        val bitmap: Bitmap
        if (Build.VERSION.SDK_INT < 29) {
            bitmap = MediaStore.Images.Media.getBitmap(activity?.contentResolver, data)
        } else {
            bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity?.contentResolver!!, data))
        }
        return bitmap
    }

    fun encodeImage(bm: Bitmap): String? {
        val baos = ByteArrayOutputStream()
        // The image is JPEG at quality 100, and NO_WRAP gives one Base64 line with no line breaks.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    fun setThreshold(key : String) {
        val limit = ThresholdLimitPreference.getLimit(requireContext(), key)
        // Only a key that already holds a value is overwritten with "false". Keys with nothing
        // stored are left unchanged.
        if (limit.length > 0) {
            ThresholdLimitPreference.save(key, "false", requireContext())
        }
    }
}

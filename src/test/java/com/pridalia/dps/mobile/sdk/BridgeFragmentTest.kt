/*
 * Robolectric tests that open the bridge fragment as a dialog, take the JavaScript interface it
 * registers on its WebView, and call it as the page would. Each test then plays the system's part
 * by hand. It idles the main looper, answers started activities with permission and picker
 * results, and writes camera output. It then reads the script the WebView last evaluated. A stub
 * content provider serves contacts, and helpers at the end build images, fake permission answers
 * and parse callback JSON.
 */
package com.pridalia.dps.mobile.sdk

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.content.*
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.*
import android.location.*
import android.net.*
import android.os.*
import android.print.PrintManager
import android.provider.*
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.*
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.fragment.app.*
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.handlers.Handlers
import com.pridalia.dps.mobile.sdk.utils.ThresholdLimitPreference
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.*
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.concurrent.thread

/** Each job as the page calls it */
@RunWith(RobolectricTestRunner::class)
class BridgeFragmentTest {
    /**
     * activity is rebuilt before every test; fragment and webView are set by open.
     */
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: BridgeFragment
    private lateinit var webView: WebView

    @Before
    fun host() {
        // FileProvider keeps its path setup per authority in a static map; clearing it makes uris
        // resolve against this test's cache directory rather than an earlier test's.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Puts the Contacts stub below behind the contacts authority, so every contact query
        // reaches it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    // Opening and closing the bridge

    @Test
    @Suppress("DEPRECATION")
    fun opensThePageAsAPopupAndFollowsLinksInside() {
        open()
        val loading = fragment.requireView().findViewById<View>(R.id.loading)!!
        // The configured url has spaces on both sides, so loading it bare shows that it is
        // trimmed.
        assertEquals("https://example.com/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val window = fragment.dialog!!.window!!.attributes
        // The dialog takes 80% of the screen height and sits at the bottom.
        assertEquals((activity.resources.displayMetrics.heightPixels * 0.8).toInt(), window.height)
        assertEquals(Gravity.BOTTOM, window.gravity)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/app")
        assertEquals(View.GONE, loading.visibility)
        // A link on the same site is taken over and loaded in the WebView with its trailing space
        // trimmed, and the spinner shows again.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.com/next "))
        idle()
        assertEquals("https://example.com/next", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, loading.visibility)
        // A link to another host is also taken over, but it opens an outside activity and the
        // WebView stays put.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://other.example/"))
        idle()
        assertEquals("https://example.com/next", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun withoutNetworkAlertsInsteadOfLoading() {
        // With no active network, the bridge alerts instead of loading.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        open()
        assertEquals("Mobile data is turned off, Turn on the mobile data to proceed", alert())
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun getDeviceInfoHandsThePageCarrierOsPhoneAndSsid() {
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // The operator code comes back split into mcc "310" and mnc "260", with the operator name
        // as the carrier name.
        telephony.setSimOperator("310260")
        telephony.setSimOperatorName("Carrier One")
        open().getDeviceInfo()
        idle()
        val info = callback("callbackDeviceInfo")
        assertEquals("""{"name":"Carrier One","mcc":"310","mnc":"260"}""", info["carrier"].toString())
        assertEquals("VANILLA_ICE_CREAM", info.getJSONObject("os")["name"])
        assertEquals(Build.MANUFACTURER, info.getJSONObject("phone")["name"])
        // The resolution is "width,height" as floats, for the xhdpi screen configured above.
        assertEquals("640.0,940.0", info.getJSONObject("phone")["resolution"])
        assertEquals("", info["ssid"])
    }

    @Test
    fun dismissPopupFromThePageThreadClosesTheBridge() {
        val bridge = open()
        bridge.getDeviceInfo()
        // Called from another thread, as the page would call it; the fragment is gone only after
        // idling runs the posted dismiss.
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

    @Test
    fun theBridgeOnTheBackStackLetsTheActivitySaveItsState() {
        val manager = activity.supportFragmentManager
        // Built with an activity and a config, then replaced behind a back stack entry, the bridge
        // must survive the activity saving and restoring its state; the test passes if recreate
        // does not throw.
        manager.beginTransaction().add(android.R.id.content, BridgeFragment(activity, BridgeConfig("https://example.com/"), false)).commitNow()
        manager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        idle()
        activity.recreate()
        idle()
    }

    // Permissions and their thresholds

    @Test
    fun checkPermissionsTellsThePageWhichAreGranted() {
        // Only camera and location are granted, so contact and gallery read false.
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
        // The second call starts no prompt and shows the settings alert instead.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("Permission for contact is turned off, Allow it in the app's Settings to proceed", alert())
    }

    @Test
    fun theBridgeRecreatedWithoutItsActivityResetsTheThresholds() {
        open()
        ThresholdLimitPreference.save("threshold_limit_camera", "true", activity)
        // Recreation rebuilds the fragment without its constructor arguments; the camera flag
        // saved as "true" then reads "false", so the thresholds were reset.
        activity.recreate()
        idle()
        assertEquals("false", ThresholdLimitPreference.getLimit(activity, "threshold_limit_camera"))
    }

    // Contacts

    class Contacts : ContentProvider() {
        /**
         * Rows per table: contacts as id and display name, phones and e-mails as the owning
         * contact's id and the value.
         */
        private val rows = mapOf(
            "contacts" to listOf(arrayOf("1", "Ann Lee"), arrayOf("2", "Bob Ray")),
            "phones" to listOf(arrayOf("1", "+1 555-0101"), arrayOf("1", "555 0102"), arrayOf("2", "555-0200")),
            "emails" to listOf(arrayOf("1", "Ann@Example.com")))

        /**
         * The table is the last path segment that names one in rows. The id is the selection
         * argument, or else the second path segment, and a null id keeps every row. A picked
         * contact's uri, contacts/1, thus yields the first contact alone, and a phone query for id
         * 1 yields its two numbers.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            uri.pathSegments.last { it in rows }.let { kind ->
                val id = args?.get(0) ?: uri.pathSegments.getOrNull(1)
                // The column names match _ID, DISPLAY_NAME and data1, the column behind both
                // Phone.NUMBER and Email.DATA.
                MatrixCursor(arrayOf("_id", if (kind == "contacts") "display_name" else "data1")).apply {
                    rows.getValue(kind).filter { id == null || it[0] == id }.forEach { addRow(it) }
                }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    @Test
    fun getContactsCachesEveryContactAndTellsThePage() {
        grant(READ_CONTACTS)
        open().getContacts()
        val ann = """{"name":"Ann Lee","""
        // Each phone and e-mail is its own entry, digits only or lowercased, in the order the stub
        // returns them.
        val contacts = """[$ann"phone":"15550101","tokenType":"phone"}, $ann"phone":"5550102","tokenType":"phone"}, """ +
            """$ann"email":"ann@example.com","tokenType":"email"}, {"name":"Bob Ray","phone":"5550200","tokenType":"phone"}]"""
        // The contacts thread first defines the list on the page, then saves it under
        // "cached_contacts", then calls back with only a cached flag.
        assertEquals("var cachedContacts = $contacts;", nextScriptFromTheContactsThread())
        assertTrue(ShadowLog.getLogsForTag("Contacts").isEmpty())
        assertEquals(contacts, ThresholdLimitPreference.getLimit(activity, "cached_contacts"))
        assertEquals("""callbackContacts({contact: '{"cached":true}'})""", nextScriptFromTheContactsThread())
    }

    @Test
    fun getOneContactHandsThePageTheTappedEntry() {
        grant(READ_CONTACTS)
        open().getOneContact()
        idle()
        // Answers the picker with the first contact's uri; that contact has two phones and an
        // e-mail.
        answer(Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val list = dialog.listView
        // Phones come first, so the e-mail sits at index 2.
        assertEquals(3, list.adapter.count)
        // Clicking the row's tv_mobile view fires the adapter's callback.
        list.adapter.getView(2, null, list).findViewById<View>(R.id.tv_mobile)!!.performClick()
        assertEquals("""{"name":"Ann Lee","email":"ann@example.com","tokenType":"email"}""",
            callback("callbackOneContact").toString())
        assertFalse(dialog.isShowing)
    }

    // Location

    @Test
    fun getLocationHandsThePageTheCurrentFix() {
        grant(ACCESS_FINE_LOCATION)
        open().getLocation()
        // Idling runs the permission gate and starts the location request before any fix arrives.
        idle()
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = 52.37
            longitude = 4.89
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
        assertEquals("""{"latitude":52.37,"longitude":4.89}""", callback("callbackLocation").toString())
    }

    @Test
    fun withLocationServicesOffAlertsAndTellsThePageNothing() {
        grant(ACCESS_FINE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        open().getLocation()
        idle()
        assertEquals("Location is turned off, Turn on the location to proceed", alert())
        assertNull(page())
    }

    // Photos and QR codes

    @Test
    fun scanQRCodeHandsThePageTheTextOfThePicture() {
        // Nothing is granted beforehand: camera() answers the camera prompt, then writes the
        // picture as the camera app would.
        open().scanQRCode()
        camera(qr())
        assertEquals("callbackQRCode({qrCode: \"Pay Ann Lee 42\"})", page())
    }

    @Test
    fun selectQRCodeFromPhotosHandsThePageTheText() {
        open().selectQRCodeFromPhotos()
        gallery(qr())
        assertEquals("callbackQRCode({qrCode: \"Pay Ann Lee 42\"})", page())
    }

    @Test
    fun anImageWithoutQRCodeAlertsAndTellsThePageNothing() {
        // A plain blue image holds no QR code to decode.
        open().selectQRCodeFromPhotos()
        gallery(plain())
        assertEquals("No QR code found", alert())
        assertNull(page())
    }

    @Test
    fun selectFromPhotosScalesTheImageDownToFit() {
        open().selectFromPhotos(100, 100)
        gallery(plain())
        // 400 by 200 shrinks to 100 by 50, keeping its 2:1 shape.
        assertEquals(100 to 50, photo().let { it.width to it.height })
    }

    @Test
    fun takePhotoNeverScalesThePictureUp() {
        open().takePhoto(1000, 1000)
        camera(plain())
        // Bounds above the image size leave it at 400 by 200.
        assertEquals(400 to 200, photo().let { it.width to it.height })
    }

    // Share and print

    @Test
    fun shareTextSharesTheTextAndTheUrl() {
        open().shareText("Dinner", "https://example.com/r/1")
        val intent = shared()
        assertEquals("text/plain", intent.type)
        assertEquals("Dinner\nhttps://example.com/r/1", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sharePhotoSharesTheImageAndTheText() {
        val image = png(plain())
        open().sharePhoto(Base64.encodeToString(image, 0), "Receipt", null)
        val intent = shared()
        assertEquals("image/*" to "Receipt", intent.type to intent.getStringExtra(Intent.EXTRA_TEXT))
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared uri reads back exactly the bytes the page sent.
        assertArrayEquals(image, activity.contentResolver.openInputStream(stream)!!.readBytes())
    }

    @Test
    fun printPhotoStartsAPrintJobWithTheImage() {
        val jobs = mutableListOf<Array<Any?>>()
        // A dynamic proxy takes the place of the print manager's service and records the arguments
        // of each print call; every call returns null.
        val printService = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Class.forName("android.print.IPrintManager"))) { _, method, args ->
            if (method.name == "print") jobs.add(args)
            null
        }
        val printManager = activity.getSystemService(PrintManager::class.java)
        // Points the manager at the proxy and at the activity as its context.
        ReflectionHelpers.setField(printManager, "mService", printService)
        ReflectionHelpers.setField(printManager, "mContext", activity)
        open().printPhoto(Base64.encodeToString(png(plain()), 0), "Receipt", null)
        idle()
        // The job is named by the sent text, and its document adapter holds the decoded bitmap,
        // 400 pixels wide.
        assertEquals("Receipt", jobs.single()[0])
        val adapter = ReflectionHelpers.getField<Any>(jobs.single()[1], "mDocumentAdapter")
        assertEquals(400, ReflectionHelpers.getField<Bitmap>(adapter, "mBitmap").width)
    }

    /**
     * Opens the bridge with a space-padded url, idles until its view exists, and returns the
     * object registered as "FTKAndroidInterface", cast to Handlers so tests can call each handler
     * method.
     */
    private fun open(): Handlers {
        fragment = BridgeFragment(activity, BridgeConfig(" https://example.com/app "), true)
        fragment.show(activity.supportFragmentManager, "bridge")
        idle()
        webView = fragment.requireView().findViewById(R.id.webView)!!
        return shadowOf(webView).getJavascriptInterface("FTKAndroidInterface") as Handlers
    }

    /**
     * Runs every main-looper task due within the next second of fake time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The script the WebView last evaluated, or null.
     */
    private fun page(): String? = shadowOf(webView).lastEvaluatedJavascript

    /** The JSON the page got last as name({key: "<json>"}) */
    private fun callback(name: String): JSONObject {
        assertTrue(page(), page()!!.startsWith("$name({"))
        // Takes the quoted literal after ": ", unquotes it with JSONTokener and parses the JSON
        // inside: callbackX({k: "{\"a\":1}"}) gives {"a":1}.
        return JSONObject(JSONTokener(page()!!.substringAfter(": ").removeSuffix("})")).nextValue() as String)
    }

    /**
     * The message of the newest alert dialog, or null if none showed.
     */
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    private fun answer(data: Intent?) {
        // Feeds RESULT_OK and the data to the latest start-for-result, consuming it, then idles so
        // its callback runs.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun answerPermission(granted: Boolean) {
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        // Peeks rather than takes, so answer can still consume the same request; the names are
        // those the permission prompt asked for.
        val permissions = shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(names)!!
        // A grant also marks the permissions granted, so later isGranted checks agree.
        if (granted) grant(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result code per name, as the system's permission reply carries.
        answer(Intent().putExtra(names, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
    }

    /** Runs what the contacts thread posts until the page gets a new script */
    private fun nextScriptFromTheContactsThread(): String? {
        val before = page()
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 500 rounds. While nothing is queued, the background thread has not posted yet, so
        // the loop sleeps 10 ms; otherwise it runs one task. It stops once the page's last script
        // changes, or after about five seconds of empty waits.
        for (i in 1..500) {
            if (looper.nextScheduledTaskTime.isZero) Thread.sleep(10) else looper.runOneTask()
            if (page() != before) break
        }
        return page()
    }

    /**
     * PNG is lossless, so the quality value is ignored.
     */
    private fun png(bitmap: Bitmap) =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * A 400 by 200 solid blue image with no code in it.
     */
    private fun plain() = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    private fun qr(): Bitmap {
        val matrix = QRCodeWriter().encode("Pay Ann Lee 42", BarcodeFormat.QR_CODE, 200, 200)
        // Index it maps to column it % 200 and row it / 200; set modules become black pixels.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
    }

    private fun gallery(bitmap: Bitmap) {
        // Grants the gallery prompt, then answers the picker with a file uri of the image saved as
        // PNG in the cache.
        answerPermission(true)
        answer(Intent().setData(Uri.fromFile(File(activity.cacheDir, "picked.png").apply { writeBytes(png(bitmap)) })))
    }

    private fun camera(bitmap: Bitmap) {
        answerPermission(true)
        // The EXTRA_OUTPUT uri that the TakePicture intent carries is where the camera app would
        // write the picture.
        val output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(png(bitmap)) }
        // RESULT_OK with no data, which TakePicture reports as true.
        answer(null)
    }

    private fun photo(): Bitmap {
        // Strips the callbackPhoto wrapper and decodes the base64 image the page got.
        val bytes = Base64.decode(page()!!.removePrefix("callbackPhoto({photo: \"").removeSuffix("\"})"), 0)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun shared(): Intent {
        // Idles so that the chooser posted to the UI thread starts.
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }
}

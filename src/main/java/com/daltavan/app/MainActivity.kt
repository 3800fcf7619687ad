/*
 * Hosts the configured site in a WebView and sends each navigation through Links.target, compared
 * against Prefs.serverUrl. Pages of the site load in place, plain-http ones are reloaded over
 * https, and UPI, intent: and other links are handed to other apps. After a /my page finishes
 * loading with a session cookie, the device is registered for reminders on a worker thread, and
 * then notification and battery permissions are requested. File inputs go through a system chooser
 * that can include the camera, with fileCallback and cameraUri held between launch and result.
 * Downloads go to DownloadManager, blob bytes are read in the page and passed to saveDownload, and
 * update offers arrive as intent extras for Updater.
 */
package com.daltavan.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.io.FileOutputStream
import java.net.URISyntaxException
import java.security.MessageDigest

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other method runs, so every later use finds these views assigned.
     */
    private lateinit var web: WebView
    private lateinit var offline: View
    private lateinit var progress: ProgressBar

    /**
     * Registered as a field because activity-result launchers must be registered before the
     * activity is started; on a grant it schedules reminders and moves on to the battery question.
     */
    private val notifyPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                Reminders.schedule(this)
                askToRunInBackground()
            }
        }
    /**
     * Content URI of the photo file offered to the camera; pickedUris falls back to it when the
     * result carries no data or clip data.
     */
    private var cameraUri: Uri? = null

    /**
     * The WebView's pending file callback; it must be answered exactly once, with URIs or null, or
     * the page's file input stays blocked.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Set while a registration thread runs, so repeated page loads do not start a second
     * registration at the same time.
     */
    private var registering = false

    /**
     * Staff pages ask for notifications only once.
     */
    private var askedStaff = false

    /**
     * The callback is taken and cleared before it is invoked, so a new chooser opened from inside
     * onReceiveValue cannot be answered by this result.
     */
    private val chooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileCallback
            fileCallback = null
            // A cancelled chooser answers null, which the WebView treats as no file chosen.
            val uris = if (result.resultCode == RESULT_OK) pickedUris(result.data) else null
            callback?.onReceiveValue(uris)
            // Cleared so a later chooser without a camera cannot fall back to this photo.
            cameraUri = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.root)
        web = findViewById(R.id.web)
        offline = findViewById(R.id.offline)
        progress = findViewById(R.id.progress)

        findViewById<Button>(R.id.retry).setOnClickListener { load() }
        findViewById<Button>(R.id.change_server).apply {
            visibility = View.GONE
            setOnClickListener { askServer() }
        }

        // Pads the root by the system bars and the keyboard, so the page is never drawn under
        // them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // Back walks the WebView's own history first and closes the activity only when that
        // history is empty.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        setUpWebView()
        // Installed after the WebView is configured and before any page loads, so the first page
        // already sees the bridge.
        AppBridge.install(this, web)

        // Photos older than a day are deleted.
        forgetOldPhotos()

        // Channels are created before anything schedules or posts a notification.
        Reminders.createChannel(this)
        Updater.createChannel(this)
        Updater.cleanUp(this)
        Reminders.schedule(this)
        // Only ask once this device is registered.
        if (Prefs.deviceToken(this) != null && savedInstanceState == null) askForNotifications()

        val opened = openedUrl(intent)

        // A restored state takes priority over a notification URL, which takes priority over the
        // start page, so recreating the activity keeps the page the user was on.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else if (opened != null) {
            web.loadUrl(opened)
        } else {
            load()
        }

        // A restored activity's intent was handled before it was recreated.
        if (savedInstanceState == null) handleUpdate(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this newer intent from now on.
        setIntent(intent)
        openedUrl(intent)?.let { web.loadUrl(it) }
        handleUpdate(intent)
    }

    override fun onResume() {
        super.onResume()
        inFront = true
    }

    override fun onPause() {
        inFront = false
        super.onPause()
    }

    /**
     * Each extra is removed once read, so the same intent is not acted on twice.
     */
    private fun handleUpdate(intent: Intent?) {
        intent ?: return
        // A newer version is offered: download it and show the app page.
        val available = intent.getStringExtra(Updater.EXTRA_UPDATE)
        if (available != null) {
            intent.removeExtra(Updater.EXTRA_UPDATE)
            // Only a version newer than this build's is acted on.
            if (Versions.newer(available, BuildConfig.VERSION_NAME)) {
                Updater.download(this, available)
                web.loadUrl(Prefs.serverUrl(this) + "/app")
            }
        }

        // Install a downloaded update, or download it again if it is not there.
        val ready = intent.getStringExtra(Updater.EXTRA_INSTALL)
        if (ready != null) {
            intent.removeExtra(Updater.EXTRA_INSTALL)
            // Updater.install returning false means the file could not be installed, and the
            // version is downloaded again.
            if (!Updater.install(this, ready)) Updater.download(this, ready)
        }
    }

    private fun openedUrl(intent: Intent?): String? {
        // Returns null when there is no intent, no URL extra, or the URL is not a page of the
        // configured site.
        val url = intent?.getStringExtra(Reminders.EXTRA_URL) ?: return null
        // Only ever a page of the site itself.
        if (Links.target(url, Prefs.serverUrl(this)) != Links.Target.INSIDE) return null
        return url
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back history, which onCreate restores.
        web.saveState(outState)
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy so the WebView releases its resources while the
        // activity still exists.
        web.destroy()
        super.onDestroy()
    }

    // ──────────────────────────────────────────────────────────────
    // WebView
    // ──────────────────────────────────────────────────────────────

    private fun setUpWebView() {
        // JavaScript and DOM storage are on for the site; file access, geolocation, mixed content
        // and third-party cookies are off.
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            // Appends a token with this build's version name to the WebView's own user agent, so
            // the server can recognise the app and its version.
            userAgentString = "$userAgentString BhageeradhaApp/${BuildConfig.VERSION_NAME}"
        }

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)

        web.webViewClient = object : WebViewClient() {

            // Returning false lets the WebView load the URL itself; every other branch handles the
            // link elsewhere and returns true so the WebView does nothing more.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                return when (Links.target(url, Prefs.serverUrl(this@MainActivity))) {
                    Links.Target.INSIDE -> false
                    Links.Target.UPGRADE -> {
                        view.loadUrl(Links.secure(url))
                        true
                    }
                    Links.Target.UPI -> openUpi(request.url)
                    Links.Target.INTENT -> openIntentLink(url)
                    Links.Target.OUTSIDE -> openOutside(request.url)
                }
            }

            // The link check is repeated here because shouldOverrideUrlLoading is not called for
            // loads started by loadUrl.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                showOffline(false)

                // Signed out: forget the reminder registration.
                if (url != null && Uri.parse(url).path == "/web/session/logout") {
                    Reminders.forget(this@MainActivity)
                }

                // A page that is not ours is stopped as soon as it starts.
                if (url != null && !url.startsWith("about:")) {
                    when (Links.target(url, Prefs.serverUrl(this@MainActivity))) {
                        Links.Target.INSIDE -> {}
                        // Load it over https instead.
                        Links.Target.UPGRADE -> {
                            view.stopLoading()
                            view.loadUrl(Links.secure(url))
                        }
                        // Anything else is opened outside the app.
                        else -> {
                            view.stopLoading()
                            // Stay on the previous page.
                            if (view.canGoBack()) view.goBack() else load()
                            openOutside(Uri.parse(url))
                            // Returns early so that no other step runs for a page that was
                            // stopped.
                            return
                        }
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs on every finished page; registerForReminders decides whether the page
                // counts.
                registerForReminders(url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only a failed page load shows the offline screen.
                if (request.isForMainFrame) showOffline(true)
            }
        }

        web.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // Visible only while loading is in progress: 0 and 100 both hide the bar.
                progress.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                // Every geolocation request is refused and the refusal is not remembered, matching
                // the disabled setting above.
                callback.invoke(origin, false, false)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Camera and microphone requests from pages are always refused.
                request.deny()
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // A previous chooser that was never answered is answered with null first, so its
                // callback is not left pending.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                openChooser(fileChooserParams)
                // true tells the WebView that the app will answer filePathCallback.
                return true
            }
        }

        // The content length and user agent arguments are not used; the file name comes from the
        // URL, the Content-Disposition header and the MIME type.
        web.setDownloadListener { url, _, disposition, mime, _ ->
            val filename = URLUtil.guessFileName(url, disposition, mime)

            // A blob only exists in the page: it is read there and its bytes handed back.
            if (url.startsWith("blob:")) {
                // Only blobs of our own site.
                if (!Links.isSiteBlob(url, Prefs.serverUrl(this))) {
                    return@setDownloadListener
                }
                // JSONObject.quote turns each value into a quoted, escaped JS string literal, so a
                // name containing quotes cannot break out of the script.
                web.evaluateJavascript(
                    BLOB_JS
                        .replace("__URL__", JSONObject.quote(url))
                        .replace("__NAME__", JSONObject.quote(filename))
                        .replace("__MIME__", JSONObject.quote(mime ?: "")),
                    null
                )
                return@setDownloadListener
            }

            // An app package from our own site is an update.
            if (mime == "application/vnd.android.package-archive") {
                val onOurSite = Links.target(url, Prefs.serverUrl(this)) == Links.Target.INSIDE
                if (onOurSite) {
                    // Strips the fixed prefix and the .apk suffix to get the version, so
                    // "<prefix>2.3.1.apk" gives "2.3.1"; a name with nothing left becomes
                    // "update".
                    val offered = filename.removePrefix("bhageeradha-").removeSuffix(".apk")
                    Updater.download(this, offered.ifBlank { "update" })
                    return@setDownloadListener
                }
                // Not ours: downloaded like any other file.
            }

            download(url, filename, mime)
        }
    }

    /**
     * Registers this device for reminders once a customer is signed in.
     *
     * @param url the page that has just finished loading
     */
    private fun registerForReminders(url: String?) {
        // The registering check also covers a registration that has not yet finished.
        if (url == null || registering) return

        // Only pages of our own site.
        if (Links.target(url, Prefs.serverUrl(this)) != Links.Target.INSIDE) return

        val uri = Uri.parse(url)

        // Staff pages: ask once for notifications.
        if (uri.path?.startsWith("/odoo") == true && !askedStaff) {
            // Kept only in this field, so it resets when the activity is recreated.
            askedStaff = true
            askForNotifications()
        }

        // A signed-in customer's pages are under /my.
        if (uri.path?.startsWith("/my") != true) return
        // Without a cookie or a session_id entry there is no signed-in session to register.
        val cookie = CookieManager.getInstance().getCookie(url) ?: return
        val key = loginKey(cookie) ?: return

        // Nothing is done when the device already has a token and the session has not changed
        // since it was registered.
        if (Prefs.deviceToken(this) != null && key == Prefs.sessionKey(this)) return

        registering = true
        val site = "${uri.scheme}://${uri.encodedAuthority}"

        Thread {
            // Any exception from the network call counts as a failed registration.
            val ok = try {
                Reminders.register(applicationContext, site, cookie)
            } catch (e: Exception) {
                false
            }

            runOnUiThread {
                // Cleared on the UI thread, where it is also read, so a later page can try again
                // after a failure.
                registering = false

                if (ok) {
                    // The key is stored only after a successful registration, so a failed one is
                    // retried on the next /my page.
                    Prefs.setSessionKey(this, key)
                    // A closed screen asks nothing; the next start asks, as the device is
                    // registered.
                    if (!isDestroyed) askForNotifications()
                    Reminders.schedule(this)
                }
            }
        }.start()
    }

    /**
     * A hash of the session cookie, to notice when the session changes.
     */
    private fun loginKey(cookie: String): String? {
        // For "a=1; session_id=abc" the entries are trimmed and "session_id=abc" is picked; the
        // name and value are hashed together.
        val session = cookie.split(';').map {
            it.trim()
        }.firstOrNull { it.startsWith("session_id=") } ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte SHA-256
        // digest.
        return digest.digest(session.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Asks for permission to post notifications, then to run in the background.
     */
    private fun askForNotifications() {
        // Before Android 13 no runtime permission exists for notifications, so the flow goes
        // straight to the battery question.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                // The rest of the flow continues from the notifyPermission result, and only if
                // permission is granted.
                return
            }
        }
        askToRunInBackground()
    }

    /**
     * Notifications are useless if the phone has stopped the app from running.
     */
    private fun askToRunInBackground() {
        // Asked only once.
        if (Prefs.askedBattery(this)) return
        val power = getSystemService(POWER_SERVICE) as PowerManager
        // Nothing is asked when the app is already exempt from battery optimisation.
        if (power.isIgnoringBatteryOptimizations(packageName)) return

        // Recorded before the dialog is shown, so dismissing it or tapping later still counts as
        // asked.
        Prefs.setAskedBattery(this)

        AlertDialog.Builder(this)
            .setTitle(R.string.background_title)
            .setMessage(R.string.background_text)
            .setPositiveButton(R.string.background_allow) { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // No settings screen for this on this phone.
                }
            }
            .setNegativeButton(R.string.background_later, null)
            .show()
    }

    // ──────────────────────────────────────────────────────────────
    // Navigation
    // ──────────────────────────────────────────────────────────────

    private fun load() {
        // Hides the offline screen first, so a retry does not leave it covering the page.
        showOffline(false)
        web.loadUrl(Links.startUrl(Prefs.serverUrl(this)))
    }

    private fun showOffline(show: Boolean) {
        offline.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Always returns true, so the WebView never loads the link itself, whether or not an app
     * opened it.
     */
    private fun openOutside(uri: Uri): Boolean {
        // Only links that may leave the app.
        if (!Links.mayOpenOutside(uri.toString())) {
            // Links that Links.mayOpenOutside refuses are reported as having no app, and still count
            // as handled.
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
            return true
        }
        try {
            // BROWSABLE limits the match to activities that accept links opened from a browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: Exception) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * A UPI payment link, offered to the UPI apps on the phone.
     */
    private fun openUpi(uri: Uri): Boolean {
        try {
            // A chooser is always shown, so the user picks the UPI app even when one is set as the
            // default.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), null))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_upi_app, Toast.LENGTH_LONG).show()
        }
        return true
    }

    /**
     * An intent: link, started only as a browsable intent without a set component.
     */
    private fun openIntentLink(url: String): Boolean {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            // A link that cannot be parsed is dropped but still counts as handled.
            return true
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing the component and the selector means the link cannot name a specific activity,
        // and Android resolves it only by action, data and category.
        intent.component = null
        intent.selector = null

        try {
            startActivity(intent)
        } catch (e: SecurityException) {
            // The target does not allow being started this way.
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
        } catch (e: ActivityNotFoundException) {
            // The fallback is loaded here only when it is on our site.
            val fallback = intent.getStringExtra("browser_fallback_url")
            // A fallback on the configured site opens in the WebView; any other fallback goes
            // through openOutside and its checks.
            if (fallback != null &&
                Links.target(fallback, Prefs.serverUrl(this)) == Links.Target.INSIDE
            ) {
                web.loadUrl(fallback)
            } else if (fallback != null) {
                openOutside(Uri.parse(fallback))
            } else {
                Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    private fun askServer() {
        // Prefilled with the current server URL, so an edit starts from the present value.
        val input = EditText(this).apply { setText(Prefs.serverUrl(this@MainActivity)) }
        AlertDialog.Builder(this)
            .setTitle(R.string.server_title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> askServerAction(input, this) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ──────────────────────────────────────────────────────────────
    // File chooser
    // ──────────────────────────────────────────────────────────────

    private fun openChooser(params: WebChromeClient.FileChooserParams) {
        // The intent comes from the page's accept types; multiple selection is added only when the
        // input allows it.
        val picker = params.createIntent()
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // The camera is offered as well when images are accepted.
        val camera = if (wantsImages(params)) cameraIntent() else null
        val intent = if (camera != null) {
            // With a camera, the picker is wrapped in a chooser that lists the camera as an extra
            // choice; without one, the picker is launched directly.
            Intent.createChooser(picker, getString(R.string.choose_photo))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(camera))
        } else {
            picker
        }

        try {
            chooser.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // Launch failed, so the page is answered at once with no file.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    /**
     * @return true when the page accepts images; no accept types, or a blank one,
     *   means anything.
     */
    private fun wantsImages(params: WebChromeClient.FileChooserParams): Boolean {
        val types = params.acceptTypes
        if (types.isEmpty()) return true
        return types.any { it.isBlank() || it.startsWith("image") }
    }

    private fun cameraIntent(): Intent? {
        return try {
            // Kept in the cache; forgetOldPhotos removes it after a day.
            val dir = File(cacheDir, "photos").apply { mkdirs() }
            val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
            // getUriForFile throws when the file is not under a path the provider shares; the
            // catch then returns null and the chooser is shown without a camera.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            cameraUri = uri
            // Read and write grants let the camera app write the photo to the content URI.
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Deletes the photos taken more than a day ago.
     */
    private fun forgetOldPhotos() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, so only files last changed more than one day ago
        // are removed.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // listFiles returns null when the directory does not exist yet, and then nothing happens.
        File(cacheDir, "photos").listFiles()?.filter { it.lastModified() < cutoff }
            ?.forEach { it.delete() }
    }

    /**
     * Order of preference: several picked items from clip data, then a single data URI, then the
     * camera photo; null when none is present.
     */
    private fun pickedUris(data: Intent?): Array<Uri>? {
        val clip = data?.clipData
        if (clip != null && clip.itemCount > 0) {
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
        data?.data?.let { return arrayOf(it) }
        cameraUri?.let { return arrayOf(it) }
        return null
    }

    // ──────────────────────────────────────────────────────────────
    // Downloads
    // ──────────────────────────────────────────────────────────────

    private fun download(url: String, filename: String, mime: String?) {
        try {
            // Parsing, header and destination errors all end in the catch below.
            val request = DownloadManager.Request(Uri.parse(url))

            // The session cookie, for files on our own site only.
            // Sent anywhere else, and it becomes a stolen session in transit.
            if (Links.target(url, Prefs.serverUrl(this)) == Links.Target.INSIDE) {
                CookieManager.getInstance().getCookie(url)?.let {
                    request.addRequestHeader("Cookie", it)
                }
            }
            // Sends the WebView's user agent, so the server sees the same client as for the page.
            request.addRequestHeader("User-Agent", web.settings.userAgentString)
            // Left unset when the MIME type is blank, and DownloadManager works it out itself.
            if (!mime.isNullOrBlank()) request.setMimeType(mime)

            request.setTitle(filename)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // From Android 10 the file goes to the shared Downloads folder; before that it goes to
            // the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename)
            }

            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, getString(R.string.download_started, filename), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // No download manager, or a URL it will not take. A browser gets a turn.
            openOutside(Uri.parse(url))
        }
    }

    /**
     * The save limits and types are kept here with the blob script that produces the data for
     * saveDownload.
     */
    companion object {

        // Types a page may save.
        private val SAVE_TYPES = setOf(
            "application/pdf",
            "image/png",
            "image/jpeg",
            "image/webp",
            "text/csv",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel",
        )

        // Saved files of these types are opened right away.
        private val OPEN_TYPES = setOf(
            "application/pdf",
            "image/png",
            "image/jpeg",
            "image/webp",
        )

        /**
         * True while the activity is in front.
         */
        @Volatile
        var inFront = false

        // Largest file a page may save.
        private const val MAX_SAVE_BYTES = 25 * 1024 * 1024

        /**
         * Reads a blob in the page and posts its bytes back through the bridge.
         */
        private const val BLOB_JS = """
            (function () {
                if (!window.BhageeradhaApp) { return; }
                fetch(__URL__).then(function (r) { return r.blob(); }).then(function (blob) {
                    var reader = new FileReader();
                    reader.onloadend = function () {
                        var data = String(reader.result).split(',')[1] || '';
                        window.BhageeradhaApp.postMessage(JSON.stringify(
                            {type: 'save', data: data, mime: blob.type || __MIME__, name: __NAME__}));
                    };
                    reader.readAsDataURL(blob);
                }).catch(function () {});
            })();
        """

        private fun askServerAction(input: EditText, activity: MainActivity) {
            val url = input.text.toString().trim()
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Prefs.setServerUrl(activity, url)
                activity.load()
            }
        }
    }

    /**
     * A file the page handed over, taken from a blob.
     */
    fun saveDownload(base64: String, mimeType: String, fileName: String) {
        // Parameters are dropped and the type is lowercased, so "Image/PNG; charset=x" becomes
        // "image/png" before both set lookups.
        val type = mimeType.substringBefore(';').trim().lowercase()
        // Base64 text of at most MAX_SAVE_BYTES bytes, with a little slack.
        if (type !in SAVE_TYPES || base64.length > MAX_SAVE_BYTES / 3 * 4 + 16) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val bytes = try {
            // Malformed base64 makes decode throw, and the file is dropped without a message.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            return
        }

        // The page's file name, made safe.
        val safeName = Links.safeFileName(fileName, "bhageeradha-${System.currentTimeMillis()}")
        var saved: Uri? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, type)
                    // A pending entry stays hidden from other apps until the write below finishes
                    // and the flag is set back to 0.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // If MediaStore cannot create the entry, the method returns without a message.
                saved = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
                contentResolver.openOutputStream(saved)?.use { it.write(bytes) }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(saved, values, null, null)
            } else {
                val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
                val target = File(dir, safeName)
                // Rejects any name that would resolve outside the Downloads directory itself, such
                // as one containing "../".
                if (target.canonicalFile.parentFile != dir.canonicalFile) return
                FileOutputStream(target).use { it.write(bytes) }
                // Uses the same provider authority as the camera file, so a viewer app can be
                // granted read access below.
                saved = FileProvider.getUriForFile(this, "$packageName.files", target)
            }
        } catch (e: Exception) {
            // A Downloads entry left pending would stay behind, hidden and incomplete.
            saved?.let { contentResolver.delete(it, null, null) }
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }

        try {
            Toast.makeText(this, getString(R.string.saved_to_downloads, safeName), Toast.LENGTH_SHORT).show()

            // Other saved types, such as CSV and spreadsheets, are only reported as saved and not
            // opened.
            if (type !in OPEN_TYPES) return
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(saved, type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (e: ActivityNotFoundException) {
                // Saved. There is simply no app here that will show it.
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }
}

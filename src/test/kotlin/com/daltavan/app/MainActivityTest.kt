/*
 * Drives MainActivity under Robolectric by calling its web view's hooks directly. The
 * WebViewClient, WebChromeClient and DownloadListener come from the shadow web view and are fed
 * hand-built requests, errors and chooser parameters. Each check then reads from the shadows what
 * the activity loaded, started, toasted or requested. No site is started in this class, so every
 * expected URL is built from BuildConfig.DEFAULT_SERVER.
 */
package com.daltavan.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    /**
     * startSite is never called here, so the start page, retry, reminder and cookie checks all
     * expect the activity to use this default as its server.
     */
    private val site = BuildConfig.DEFAULT_SERVER

    /**
     * Lets the tests call the web view client by hand. Only the URL and the main-frame flag vary;
     * the rest is a fixed GET with a gesture and no redirect.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun chooserParams(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes(): Array<String> = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types.firstOrNull() ?: "*/*")
    }

    @Test
    fun launcherOpensTheStartPage() {
        val activity = launch().get()
        val web = web(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline).visibility)
        assertEquals(Links.startUrl(Prefs.serverUrl(app)), shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith("BhageeradhaApp/1.0.4"))
    }

    @Test
    fun failedPageShowsOfflineAndRetryReloads() {
        val activity = launch().get()
        val web = web(activity)
        val offline = activity.findViewById<View>(R.id.offline)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Loads a deeper page first, so the retry below can show that it goes to the start page
        // rather than back here.
        web.loadUrl("$site/my/loans")
        // An error for an image, not the main frame, must leave the page shown; only a main-frame
        // failure brings up the offline view.
        shadowOf(web).webViewClient.onReceivedError(web, request("$site/logo.png", false), error)
        assertEquals(View.GONE, offline.visibility)
        shadowOf(web).webViewClient.onReceivedError(web, request("$site/my/loans", true), error)
        assertEquals(View.VISIBLE, offline.visibility)

        activity.findViewById<Button>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals("$site/app/start", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linksRouteInsideOrToOtherApps() {
        val activity = launch().get()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        // false means the web view loads the URL itself; true means the activity dealt with it by
        // upgrading it, handing it to another app or refusing it.
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url, true))

        // Expected to count as the server's own site; the http form of the www host is instead
        // reloaded over https.
        assertFalse(open("https://agency-portal.example/my/loans"))
        assertTrue(open("http://www.agency-portal.example/my/loans"))
        assertEquals("https://www.agency-portal.example/my/loans", shadowOf(web).lastLoadedUrl)

        assertTrue(open("upi://pay?pa=lender@bank&am=500"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertTrue(open("https://bank.example/help"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://bank.example/help"), outside.data)
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(open("file:///sdcard/secret.txt"))
        toast(R.string.no_app_for_link)

        // With no app to take them: UPI is refused, an intent link falls back to its site page.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes startActivity throw when nothing resolves, which the
        // activity is expected to catch and turn into this toast.
        open("upi://pay?pa=lender@bank&am=500")
        toast(R.string.no_upi_app)
        val fallback = Uri.encode("$site/help")
        open("intent://scan#Intent;scheme=zxing;S.browser_fallback_url=$fallback;end")
        assertEquals("$site/help", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        val activity = launch().get()
        val web = shadowOf(web(activity))
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploadHandsPickedFilesOrThePhotoToThePage() {
        val activity = launch().get()
        val web = web(activity)
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        // Opens the chooser with the shared callback, then answers the activity it started for a
        // result with the given code and data, as the picker or camera would.
        fun choose(params: WebChromeClient.FileChooserParams, result: Int, data: Intent?) {
            shadowOf(web).webChromeClient.onShowFileChooser(web, callback, params)
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(started, result, data)
        }

        val picked = Uri.parse("content://media/external/file/12")
        choose(chooserParams("application/pdf"), Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.last()!!.toList())

        // Images accepted: the camera is offered too, and a camera result carries no data.
        choose(chooserParams("image/*"), Activity.RESULT_OK, null)
        val photo = answers.last()!!.single()
        // With no data in the result, the answer must be a photo URI that the activity made
        // itself, served by its own FileProvider authority.
        assertEquals("com.daltavan.app.files", photo.authority)
        assertTrue(photo.path!!.contains("photo_"))

        choose(chooserParams("application/pdf"), Activity.RESULT_CANCELED, null)
        // A cancelled chooser is answered with null rather than left pending; three answers for
        // three choosers show that each callback ran exactly once.
        assertNull(answers.last())
        assertEquals(3, answers.size)
    }

    @Test
    fun downloadsSendTheSiteCookieOnlyToTheSite() {
        val activity = launch().get()
        val web = web(activity)
        CookieManager.getInstance().setCookie(site, "session_id=abc")
        CookieManager.getInstance().setCookie("https://files.example", "tracker=1")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("$site/my/statement.pdf", "", "attachment; filename=statement.pdf", "application/pdf", 10)
        toast(R.string.download_started, "statement.pdf")
        listener.onDownloadStart("https://files.example/form.pdf", "", "", "application/pdf", 10)
        assertEquals(2, downloads.requestCount)

        // The test reads requests by ids 0, 1 and 2, in the order they were enqueued.
        fun headers(id: Long) = shadowOf(downloads.getRequest(id)).requestHeaders.associate { it.first to it.second }
        // Only the site's download carries the site cookie and the web view's user agent; the
        // other host's request gets no Cookie header at all.
        assertEquals("session_id=abc", headers(0)["Cookie"])
        assertEquals(web.settings.userAgentString, headers(0)["User-Agent"])
        assertNull(headers(1)["Cookie"])

        // An APK of the site is an update; a blob of the site is read in the page and handed back.
        listener.onDownloadStart("$site/files/bhageeradha-1.0.5.apk", "", "", "application/vnd.android.package-archive", 10)
        // The link's own path is not fetched; the update comes from the server's update path
        // instead.
        assertEquals(Uri.parse("$site/app/download"), shadowOf(downloads.getRequest(2)).uri)
        listener.onDownloadStart("blob:https://bank.example/5e2a", "", "", "application/pdf", 10)
        // A blob of another origin is ignored, and no script is run in the page.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        listener.onDownloadStart("blob:$site/5e2a", "", "", "application/pdf", 10)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("5e2a"))
    }

    @Test
    fun savedFilesGoToDownloadsUnderASafeName() {
        val activity = launch().get()
        val resolver = shadowOf(app.contentResolver)
        val written = ByteArrayOutputStream()
        // The next MediaStore insert gets id 1, and the stream registered for that row's URI
        // captures the bytes the activity writes.
        resolver.setNextDatabaseIdForInserts(1)
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written)
        val pdf = Base64.encodeToString("%PDF-1.4".toByteArray(), Base64.NO_WRAP)
        // Base64 bytes, a MIME type with mixed case and a parameter, and a name with a relative
        // path in front.
        activity.saveDownload(pdf, "Application/PDF; charset=binary", "../../Loan statement.pdf")
        assertEquals("%PDF-1.4", written.toString())
        val insert = resolver.insertStatements.single()
        assertEquals("Loan statement.pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        toast(R.string.saved_to_downloads, "Loan statement.pdf")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The view intent uses the MIME type lowercased and cut at its parameter.
        assertEquals("application/pdf", opened.type)

        // An executable type is refused: a failure toast appears, and there is still a single
        // insert, so no row was made for it.
        activity.saveDownload(pdf, "application/x-msdownload", "setup.exe")
        toast(R.string.download_failed)
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun staffPagesAskForNotificationsOncePerActivity() {
        val activity = launch().get()
        val web = web(activity)
        // A finished staff page brings the notification question. The same page again on this
        // activity must not ask twice, as the unchanged last request shows.
        shadowOf(web).webViewClient.onPageFinished(web, "$site/odoo/action-loans")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        shadowOf(web).webViewClient.onPageFinished(web, "$site/odoo/action-loans")
        assertSame(asked, shadowOf(activity).lastRequestedPermission)

        val next = launch().get()
        shadowOf(web(next)).webViewClient.onPageFinished(web(next), "$site/odoo")
        assertNotNull(shadowOf(next).lastRequestedPermission)
    }

    @Test
    fun reminderTapOpensOnlyPagesOfTheSite() {
        val open = Intent(app, MainActivity::class.java).putExtra(Reminders.EXTRA_URL, "$site/my/loans/7")
        val controller = launch(open)
        val web = shadowOf(web(controller.get()))
        assertEquals("$site/my/loans/7", web.lastLoadedUrl)

        // A URL of another host delivered through onNewIntent is ignored and the page stays; a
        // server URL is loaded.
        controller.newIntent(Intent(open).putExtra(Reminders.EXTRA_URL, "https://phish.example/my"))
        assertEquals("$site/my/loans/7", web.lastLoadedUrl)
        controller.newIntent(Intent(open).putExtra(Reminders.EXTRA_URL, "$site/my/loans/8"))
        assertEquals("$site/my/loans/8", web.lastLoadedUrl)
    }

    @Test
    fun startDeletesOldApksAndPhotos() {
        // Update APKs live here. The test expects 1.0.3 and 1.0.4 to be removed at start and 1.0.5
        // to be kept.
        val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        val apks = listOf("1.0.3", "1.0.4", "1.0.5").map { File(downloads, "acme-$it.apk").apply { writeText("apk") } }
        val photos = File(app.cacheDir, "photos").apply { mkdirs() }
        val old = File(photos, "photo_1.jpg").apply { writeText("jpg") }
        // Setting it 25 hours back is expected to put it past the age limit for cached photos,
        // while the photo written just now must stay.
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        val recent = File(photos, "photo_2.jpg").apply { writeText("jpg") }

        launch()
        assertEquals(listOf(false, false, true), apks.map { it.exists() })
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }

    @Test
    fun changeServerTakesOnlyHttpAddresses() {
        val activity = launch().get()
        // Opens the change-server dialog, types the text, confirms and runs the main looper so any
        // reload lands before the asserts.
        fun answer(text: String) {
            activity.findViewById<Button>(R.id.change_server).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            editText(dialog.window!!.decorView)!!.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        answer("https://loans.example/")
        assertEquals("https://loans.example/", Prefs.serverUrl(app))
        // The start path is appended without doubling the trailing slash of the stored address.
        assertEquals("https://loans.example/app/start", shadowOf(web(activity)).lastLoadedUrl)
        // A bare host with no scheme is rejected, and the stored server stays as it was.
        answer("loans.example")
        assertEquals("https://loans.example/", Prefs.serverUrl(app))
    }

    /**
     * Depth-first search for the first EditText, so the dialog's field is found without knowing
     * its id.
     */
    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun recreatedActivityKeepsItsHistory() {
        val controller = launch()
        // The pushed entry is the only history; after recreate, both the reload and the
        // back-forward list must show it.
        shadowOf(web(controller.get())).pushEntryToHistory("$site/my/loans")
        controller.recreate()
        val web = web(controller.get())
        assertEquals("$site/my/loans", shadowOf(web).lastLoadedUrl)
        assertEquals("$site/my/loans", web.copyBackForwardList().currentItem!!.url)
    }
}

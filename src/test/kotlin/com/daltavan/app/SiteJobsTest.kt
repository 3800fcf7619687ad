/*
 * Runs the reminder and update jobs end to end against the local site that startSite launches on a
 * free loopback port and stores as the server. Registration, reminder fetching and sign-out go
 * over real HTTP, so the tests wait with idleUntil or short sleeps while the main looper runs. The
 * site keeps issued device tokens in memory. That lets a test tell a kept token from a fresh one
 * and see a forgotten token answered with 401.
 */
package com.daltavan.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The jobs that talk to the site: reminders and updates, against the stand-in of stubs/. */
class SiteJobsTest : AppTest() {
    /**
     * WorkManager tags each request with its worker's class name, so this lists every
     * ReminderWorker request, whoever enqueued it; get() blocks on the future.
     */
    private val reminderWork get() =
        WorkManager.getInstance(app).getWorkInfosByTag(ReminderWorker::class.java.name).get()

    private fun cancelNotifications() = app.getSystemService(NotificationManager::class.java).cancelAll()

    /**
     * Status of a GET sent with the given bearer token; the site answers 401 on /app/reminders for
     * a token it does not hold.
     */
    private fun status(url: String, token: String): Int =
        (URL(url).openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer $token")
            responseCode
        }

    @Test
    fun signedInPageRegistersForReminders() {
        val site = startSite()
        CookieManager.getInstance().setCookie(site, "session_id=abc")
        val activity = launch().get()
        val web = web(activity)
        val scheduled = reminderWork.size
        shadowOf(web).webViewClient.onPageFinished(web, "$site/my/home")
        // The test treats a stored session key as the sign that the background registration has
        // finished.
        idleUntil { Prefs.sessionKey(app) != null }
        assertTrue(Prefs.deviceToken(app)!!.length >= 32)
        assertTrue(reminderWork.size > scheduled)

        // Notifications first; once allowed, the battery question, asked once.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val battery = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(battery.isShowing)
        battery.dismiss()
        // Launching another screen must not raise the battery dialog again, so there is one dialog
        // shown in total.
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // The same session again: no second registration, which would replace this token.
        Prefs.setDeviceToken(app, "k".repeat(40))
        shadowOf(web).webViewClient.onPageFinished(web, "$site/my/home")
        repeat(20) { Thread.sleep(10); idle() }
        assertEquals("k".repeat(40), Prefs.deviceToken(app))

        // Signed out and in again, answered after the screen has closed: kept, and nothing is asked of that screen.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Prefs.setDeviceToken(app, null)
        Prefs.setSessionKey(app, null)
        val closed = launch()
        web(closed.get()).let { shadowOf(it).webViewClient.onPageFinished(it, "$site/my/home") }
        // The screen is destroyed before the registration answers; the key must still be stored.
        closed.pause().stop().destroy()
        idleUntil { Prefs.sessionKey(app) != null }
    }

    @Test
    fun signOutForgetsTheDevice() {
        val site = startSite()
        assertTrue(Reminders.register(app, site, "session_id=abc"))
        val token = Prefs.deviceToken(app)!!
        Prefs.setSessionKey(app, "key")
        val web = web(launch().get())
        // Starting the logout page clears the token and key at once. Telling the site follows
        // later, hence the poll until the old token gets 401.
        shadowOf(web).webViewClient.onPageStarted(web, "$site/web/session/logout", null)
        assertNull(Prefs.deviceToken(app))
        assertNull(Prefs.sessionKey(app))
        idleUntil { status("$site/app/reminders", token) == 401 }
    }

    @Test
    fun reminderWorkPostsEachReminderOnce() {
        // r1 has a site-relative path, r2 points at another host, and u1 is of kind update.
        val site = startSite(reminders = """[
            {"id": "r1", "title": "Repayment due", "body": "Pay 2,000 by Friday", "url": "/my/loans/1"},
            {"id": "r2", "title": "Overdue", "body": "Pay today", "url": "https://elsewhere.example/"},
            {"id": "u1", "title": "Update", "body": "", "url": "/app", "kind": "update"}]""")
        assertTrue(Reminders.register(app, site, "session_id=abc"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Reminders.schedule(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val (first, second) = reminderWork

        driver.setAllConstraintsMet(first.id)
        val opens = notifications().map { shadowOf(it.contentIntent).savedIntent.getStringExtra(Reminders.EXTRA_URL) }
        // r1 opens its path on the server, and r2, pointing elsewhere, is expected to open the
        // server's loans page; a notification for u1 would add null or another URL to this set.
        assertEquals(setOf("$site/my/loans/1", "$site/my/loans"), opens.toSet())
        cancelNotifications()
        // The second run finds r1 and r2 already shown and posts nothing; u1 is not recorded as
        // shown.
        driver.setAllConstraintsMet(second.id)
        assertEquals(0, notifications().size)
        assertEquals(listOf("r1", "r2"), Prefs.shownReminders(app))
    }

    @Test
    fun rejectedTokenIsClearedAndOtherErrorsRetry() {
        startSite()
        Prefs.setDeviceToken(app, "unknown-device-".repeat(3))
        // A 401 for an unknown token ends the job as success and clears the token.
        assertEquals(Result.success(), work())
        assertNull(Prefs.deviceToken(app))

        Prefs.setDeviceToken(app, "unknown-device-".repeat(3))
        stopSite()
        assertEquals(Result.retry(), work())
    }

    @Test
    fun newerVersionIsOfferedEveryThreeDaysInTheDaytime() {
        startSite(latest = "1.0.5")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val zone = TimeZone.getDefault()
        fun workAt(hour: Int) {
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
            // Gives the offset that makes the local hour equal hour. With UTC at 05, hour 22 gives
            // (22 - 5 + 36) % 24 - 12 = -7, so GMT-07:00 and local 22; hour 12 gives +7. The +36
            // keeps the remainder positive, and the result stays within -12..+11.
            val offset = (hour - utc + 36) % 24 - 12
            TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(offset)))
            work()
        }
        try {
            workAt(22)
            assertEquals(0, notifications().size)
            workAt(12)
            val offer = shadowOf(notifications().single().contentIntent).savedIntent
            assertEquals("1.0.5", offer.getStringExtra(Updater.EXTRA_UPDATE))
            cancelNotifications()
            workAt(12)
            assertEquals(0, notifications().size)

            startSite(latest = "1.0.4")
            workAt(12)
            assertEquals(0, notifications().size)
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assert fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun finishedUpdateOpensTheInstallerOrOffersIt() {
        val site = startSite(latest = "1.0.5")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val controller = launch(Intent(app, MainActivity::class.java).putExtra(Updater.EXTRA_UPDATE, "1.0.5"))
        // The update extra opens the server's app page and enqueues the download from the update
        // path as request 0.
        assertEquals("$site/app", shadowOf(web(controller.get())).lastLoadedUrl)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("$site/app/download"), request.uri)

        // Written by the test into the external downloads folder, where the installer is expected
        // to be pointed once the request reports success.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "acme-1.0.5.apk")
        apk.writeText("apk")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        fun complete(id: Long) {
            // Sent to the app's own package, so the app's receiver gets it and hands the id to
            // Updater.downloaded.
            app.sendBroadcast(
                Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
            )
            idle()
        }
        fun assertInstallerOpened(installer: Intent) {
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals(Uri.parse("content://com.daltavan.app.files/downloads/acme-1.0.5.apk"), installer.data)
        }
        complete(0)
        assertInstallerOpened(shadowOf(app).nextStartedActivity)

        // While paused, the activity is not in front, so the finished download turns into a
        // notification carrying the version to install.
        controller.pause()
        complete(0)
        val install = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals("1.0.5", install.getStringExtra(Updater.EXTRA_INSTALL))
        controller.resume().newIntent(Intent(install))
        assertInstallerOpened(shadowOf(controller.get()).nextStartedActivity)

        // No file any more: fetched again; a failed download is reported.
        apk.delete()
        controller.newIntent(Intent(install))
        // The fresh download is request 1, and its failure must end in the toast.
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_FAILED
        complete(1)
        toast(R.string.update_failed)
    }
}

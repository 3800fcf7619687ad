package com.daltavan.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.SiteStub

/** What the tests share: WorkManager, the stand-in site of stubs/, and the launched activity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    private var site: HttpServer? = null

    @Before
    fun startWorkManager() {
        // Each test has a new application; WorkManager's startup provider would start it there.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // FileProvider keeps each authority's folders in a static cache, but each test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stopSite() {
        site?.stop(0)
        site = null
    }

    /** Starts the stand-in site offering version [latest] and [reminders], and makes it the app's server. */
    protected fun startSite(latest: String = "1.0.4", reminders: String = "[]"): String {
        stopSite()
        val file = File(app.cacheDir, "reminders.json").apply { writeText(reminders) }
        val apk = File(app.cacheDir, "site.apk").apply { writeText("apk") }
        site = SiteStub.start(0, latest, apk.toPath(), file.toPath())
        val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${site!!.address.port}"
        Prefs.setServerUrl(app, url)
        return url
    }

    protected fun launch(
        intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!,
    ): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    protected fun web(activity: MainActivity): WebView = activity.findViewById(R.id.web)

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while other threads finish their work. */
    protected fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Asserts that the latest toast shows string [id], formatted with [args]. */
    protected fun toast(id: Int, vararg args: Any) =
        assertEquals(app.getString(id, *args), ShadowToast.getTextOfLatestToast())

    protected fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Runs ReminderWorker once, as WorkManager would. */
    protected fun work(): ListenableWorker.Result =
        TestWorkerBuilder.from(app, ReminderWorker::class.java, SynchronousExecutor()).build().doWork()
}

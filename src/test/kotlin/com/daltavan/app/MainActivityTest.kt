package com.daltavan.app

import android.app.Application
import android.view.View
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun launcherOpensTheStartPage() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = activity.findViewById<WebView>(R.id.web)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline).visibility)
        assertEquals(Links.startUrl(Prefs.serverUrl(app)), shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith("BhageeradhaApp/1.0.4"))
    }
}

package com.daltavan.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * In-app update flow: fetches `/app/latest`, offers the download through a
 * notification, saves the APK to app storage with DownloadManager, then offers
 * to install it.
 */
object Updater {

    const val EXTRA_UPDATE = "update_app"   // starts the download
    const val EXTRA_INSTALL = "install_app" // opens the installer

    const val CHANNEL = "updates"
    private const val NOTIFY_ID = 7001   // "update available"
    private const val READY_ID = 7002    // "download complete" — tap to install

    private const val APK = "application/vnd.android.package-archive"
    private const val AGAIN_AFTER_MS = 3L * 24 * 60 * 60 * 1000 // ping at most every 3 days
    private const val QUIET_FROM = 21                            // don't ping 9 pm
    private const val QUIET_BEFORE = 8                           //   to 8 am

    fun createChannel(ctx: Context) {
        val channel = NotificationChannel(
            CHANNEL, ctx.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = ctx.getString(R.string.update_channel_text)
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /** Does the server have something newer than what's installed? When there is,
     *  raise a single "update available" notification — at most once every few
     *  days, and only between 8 am and 9 pm. */
    @Throws(IOException::class, JSONException::class)
    fun check(ctx: Context) {
        val conn = (URL(Prefs.serverUrl(ctx) + "/app/latest").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            setRequestProperty("User-Agent", "AcmeApp/${BuildConfig.VERSION_NAME}")
        }
        if (conn.responseCode != 200) return
        val latest = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            .optString("version")
        if (!Versions.newer(latest, BuildConfig.VERSION_NAME)) return
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        if (hour >= QUIET_FROM || hour < QUIET_BEFORE) return

        val recent = Prefs.updateNotified(ctx, latest)
        if (recent > 0 && System.currentTimeMillis() - recent < AGAIN_AFTER_MS) return
        if (notifyAvailable(ctx, latest)) Prefs.setUpdateNotified(ctx, latest, System.currentTimeMillis())
    }

    private fun notifyAvailable(ctx: Context, version: String): Boolean {
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_UPDATE, version)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return notify(
            ctx, NOTIFY_ID, open,
            ctx.getString(R.string.update_title),
            ctx.getString(R.string.update_text, version, BuildConfig.VERSION_NAME),
        )
    }

    /** Start downloading the update APK, replacing any earlier pending download,
     *  and clear the "available" notification. */
    fun download(ctx: Context, version: String) {
        val fileName = Links.safeFileName("acme-$version.apk", "acme-update.apk")
        val destination = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: run {
            Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_LONG).show(); return
        }, fileName)
        destination.delete()

        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // A newer version superseding a pending one — drop the stale request first.
        Prefs.updateDownload(ctx)?.let { dm.remove(it.first) }

        val url = Prefs.serverUrl(ctx) + "/app/download"
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // Reuse the WebView's session cookie for the download.
            CookieManager.getInstance().getCookie(url)?.let {
                addRequestHeader("Cookie", it)
            }
            addRequestHeader("User-Agent", "AcmeApp/${BuildConfig.VERSION_NAME}")
            setMimeType(APK)
            setTitle(ctx.getString(R.string.update_download_title, version))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val id = dm.enqueue(request)
        Prefs.setUpdateDownload(ctx, id, version)

        NotificationManagerCompat.from(ctx).cancel(NOTIFY_ID)
        Toast.makeText(ctx, ctx.getString(R.string.update_downloading, version), Toast.LENGTH_LONG).show()
    }

    /** DownloadManager finished a download. If it's the one we're waiting on and it
     *  succeeded, install it or offer to install it. */
    fun downloaded(ctx: Context, id: Long) {
        val pending = Prefs.updateDownload(ctx) ?: return
        if (id != pending.first) return   // some other download — not ours
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val success = dm.query(DownloadManager.Query().setFilterById(id)).use { c ->
            c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL
        }
        if (!success) {
            Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_LONG).show()
            return
        }
        val version = pending.second
        if (apkFile(ctx, version)?.isFile != true) {
            Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_LONG).show(); return
        }
        // Install right away only while the app is in front; otherwise post a
        // notification to install from.
        if (MainActivity.inFront && install(ctx, version)) return
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_INSTALL, version)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notify(
            ctx, READY_ID, open,
            ctx.getString(R.string.update_ready_title),
            ctx.getString(R.string.update_ready_text, version),
        )
    }

    /** Hand the downloaded APK to the system installer. Returns false when there
     *  is no downloaded file or no installer to open it. */
    fun install(ctx: Context, version: String): Boolean {
        val file = apkFile(ctx, version)?.takeIf { it.isFile } ?: return false
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            ctx.startActivity(intent)
            NotificationManagerCompat.from(ctx).cancel(READY_ID)
            return true
        } catch (_: ActivityNotFoundException) {
            return false
        }
    }

    /** Clear the downloads folder of APKs no longer newer than the installed
     *  version. */
    fun cleanUp(ctx: Context) {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        dir.listFiles { f ->
            f.name.startsWith("acme-") && f.name.endsWith(".apk")
        }?.forEach { f ->
            val version = f.name.removePrefix("acme-").removeSuffix(".apk")
            if (!Versions.newer(version, BuildConfig.VERSION_NAME)) f.delete()
        }
    }

    private fun apkFile(ctx: Context, version: String): File? {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        val fileName = Links.safeFileName("acme-$version.apk", "acme-update.apk")
        return File(dir, fileName)
    }

    /** Post an update notification that opens [open]; false when it could not be shown. */
    @Suppress("NotificationPermission")
    private fun notify(ctx: Context, id: Int, open: Intent, title: String, body: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        createChannel(ctx)
        val pi = PendingIntent.getActivity(
            ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(ctx, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .build()
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return false
        try { nm.notify(id, n); return true } catch (_: SecurityException) { return false }
    }
}

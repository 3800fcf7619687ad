package com.daltavan.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

// Repayment reminders: registers this device with the server (/app/device,
// one token per device), then polls /app/reminders and shows each new
// reminder once as a system notification, marking each shown id locally.

object Reminders {
    const val CHANNEL = "repayments"
    const val EXTRA_URL = "open_url"

    fun createChannel(ctx: Context) {
        val ch = NotificationChannel(
            CHANNEL,
            ctx.getString(R.string.reminders_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        ch.description = ctx.getString(R.string.reminders_channel_text)
        ctx.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(ch)
    }

    private const val WORK = "repayment-reminders"

    fun schedule(ctx: Context) {
        val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val wm = WorkManager.getInstance(ctx)
        // UPDATE keeps a single periodic job under WORK however often this runs. The one-off
        // request below is not unique, so each call adds another run.
        wm.enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ReminderWorker>(
                15, TimeUnit.MINUTES // WorkManager's minimum period
            ).setConstraints(net).build()
        )
        // and once now, so the user isn't waiting up to 15 minutes for the
        // first poll
        wm.enqueue(OneTimeWorkRequestBuilder<ReminderWorker>().setConstraints(net).build())
    }

    // Non-browser user agent identifying the app and its version.
    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "BhageeradhaApp/${BuildConfig.VERSION_NAME}")
        }

    // Register this app instance as a server-side notification device using
    // the given session cookie; the returned token authenticates all later
    // /app/reminders polls. The device name carries make+model.
    // Returns whether a token is now on file (false on a non-200 response or
    // a missing/short token; transport and parse errors are thrown).
    @Throws(IOException::class, JSONException::class)
    fun register(ctx: Context, origin: String, cookie: String): Boolean {
        // The device name is capped at 100 characters.
        val name = "${Build.MANUFACTURER} ${Build.MODEL}".take(100)
        val params = JSONObject().put("name", name).put("version", BuildConfig.VERSION_NAME)
        val body = JSONObject().put("jsonrpc", "2.0").put("method", "call").put("id", 1)
            .put("params", params).toString()
        val conn = open("$origin/app/device", "POST")
        conn.setRequestProperty("Cookie", cookie)
        conn.setRequestProperty("Content-Type", "application/json")
        // An existing device token is sent along so the server can refresh it.
        Prefs.deviceToken(ctx)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
        if (conn.responseCode != 200) return false
        val result = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            .optJSONObject("result")
        val token = result?.optString("token") ?: ""
        // optString yields "" when the token is missing, so a missing result or token fails this
        // check too.
        if (token.length < 32) return false
        Prefs.setDeviceToken(ctx, token)
        return true
    }

    fun forget(ctx: Context) {
        // The token is cleared locally before the request, so polling stops even if the forget
        // call never reaches the server.
        val token = Prefs.deviceToken(ctx) ?: return
        Prefs.setDeviceToken(ctx, null)
        // The stored session key goes too.
        Prefs.setSessionKey(ctx, null)
        val server = Prefs.serverUrl(ctx)
        // The network call runs off the calling thread, and its failures are ignored.
        Thread {
            try {
                val conn = open("$server/app/device/forget", "POST")
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.doOutput = true
                // This POST has an empty body; only the bearer token identifies the device.
                conn.outputStream.use { it.write(ByteArray(0)) }
                conn.responseCode // sends the request
            } catch (e: Exception) {
            }
        }.start()
    }

    // Show new pending reminders as notifications. Returns false when the
    // server gave an unexpected response (retry later); a rejected/absent
    // token counts as "nothing to do".
    @Throws(IOException::class, JSONException::class)
    fun fetchAndShow(ctx: Context): Boolean {
        val token = Prefs.deviceToken(ctx) ?: return true
        val conn = open("${Prefs.serverUrl(ctx)}/app/reminders", "GET")
        conn.setRequestProperty("Authorization", "Bearer $token")
        when (conn.responseCode) {
            200 -> {}
            401 -> { Prefs.setDeviceToken(ctx, null); return true } // forgotten server-side
            else -> return false // retry on the next tick
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val reminders = JSONObject(body).optJSONArray("reminders") ?: return true
        val shown = Prefs.shownReminders(ctx)
        for (i in 0 until reminders.length()) {
            val r = reminders.getJSONObject(i)
            val id = r.optString("id")
            // A blank id could never be recorded as shown, so it is skipped.
            if (id.isBlank() || id in shown) continue
            // Update entries are not marked shown, so every poll checks them again.
            if (r.optString("kind") == "update") {
                // never shown as a notification
                continue
            }
            // An id is recorded only after it is actually posted. Denied permission or disabled
            // notifications leave it pending, and the next poll retries it.
            if (show(ctx, id, r.optString("title"), r.optString("body"), r.optString("url"))) {
                Prefs.addShownReminder(ctx, id)
            }
        }
        return true
    }

    private fun show(
        ctx: Context, id: String, title: String, body: String, path: String
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false // stay unshown; retry once allowed
        createChannel(ctx) // idempotent
        val server = Prefs.serverUrl(ctx)
        // Only server-relative paths are honoured. Anything else, including an empty or absolute
        // URL, falls back to /my/loans, so a tap always opens a page on the configured server.
        val url = if (path.startsWith("/")) "$server$path" else "$server/my/loans"
        // NEW_TASK is required when starting an activity from a non-activity context.
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra(EXTRA_URL, url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The reminder id's hash is the request code, so each reminder gets its own PendingIntent.
        // With FLAG_UPDATE_CURRENT, a shared request code would overwrite the URL extra of an
        // earlier notification that is still showing.
        val pending = PendingIntent.getActivity(
            ctx,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(ctx, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        // Notifications off = stay unshown and retry next tick.
        val mgr = NotificationManagerCompat.from(ctx)
        if (!mgr.areNotificationsEnabled()) return false
        return try {
            // This uses the same hash as the PendingIntent, so re-posting an id replaces its
            // notification instead of stacking a second one.
            mgr.notify(id.hashCode(), notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

}

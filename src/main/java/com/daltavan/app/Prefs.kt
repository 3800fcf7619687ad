package com.daltavan.app

import android.content.Context

/**
 * App state kept in SharedPreferences: the server address, the device token, the session key,
 * which reminders were already shown, and update bookkeeping. The
 * shown-reminder list is capped so it cannot grow forever.
 */
object Prefs {
    private const val NAME = "bhageeradha_app"
    private const val SHOWN_KEPT = 100

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** The wrapped server: the address set with [setServerUrl], else BuildConfig.DEFAULT_SERVER. */
    fun serverUrl(ctx: Context): String =
        prefs(ctx).getString("server_url", null) ?: BuildConfig.DEFAULT_SERVER

    fun setServerUrl(ctx: Context, url: String) =
        prefs(ctx).edit().putString("server_url", url).apply()

    fun deviceToken(ctx: Context): String? =
        prefs(ctx).getString("device_token", null)

    fun setDeviceToken(ctx: Context, token: String?) =
        prefs(ctx).edit().putString("device_token", token).apply()

    fun sessionKey(ctx: Context): String? =
        prefs(ctx).getString("session_key", null)

    fun setSessionKey(ctx: Context, key: String?) =
        prefs(ctx).edit().putString("session_key", key).apply()

    fun shownReminders(ctx: Context): List<String> =
        prefs(ctx).getString("shown_reminders", null)
            ?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    fun addShownReminder(ctx: Context, id: String) {
        val kept = (shownReminders(ctx) + id).takeLast(SHOWN_KEPT)
        prefs(ctx).edit().putString("shown_reminders", kept.joinToString("\n")).apply()
    }

    /** Has the battery-optimization dialog already been offered? (Once.) */
    fun askedBattery(ctx: Context): Boolean =
        prefs(ctx).getBoolean("asked_battery", false)

    fun setAskedBattery(ctx: Context) =
        prefs(ctx).edit().putBoolean("asked_battery", true).apply()

    /**
     * When a "new version available" notification was last posted for
     * [version]; 0 if the last one was for a different version.
     */
    fun updateNotified(ctx: Context, version: String): Long =
        if (prefs(ctx).getString("update_notified_version", null) == version)
            prefs(ctx).getLong("update_notified_at", 0L) else 0L

    fun setUpdateNotified(ctx: Context, version: String, at: Long) = prefs(ctx).edit()
        .putString("update_notified_version", version)
        .putLong("update_notified_at", at).apply()

    /** The download id and version of the update being fetched, or null. */
    fun updateDownload(ctx: Context): Pair<Long, String>? {
        val id = prefs(ctx).getLong("update_download_id", -1L)
        val v = prefs(ctx).getString("update_download_version", null)
        return if (id >= 0 && !v.isNullOrBlank()) id to v else null
    }

    fun setUpdateDownload(ctx: Context, id: Long, version: String) = prefs(ctx).edit()
        .putLong("update_download_id", id).putString("update_download_version", version).apply()
}

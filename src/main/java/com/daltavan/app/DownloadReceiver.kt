/*
 * Forwards each broadcast it receives to Updater.downloaded with the DownloadManager id extra, or
 * -1 when the intent carries none.
 */
package com.daltavan.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands each finished DownloadManager download to [Updater.downloaded]. */
class DownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Updater.downloaded(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
    }
}

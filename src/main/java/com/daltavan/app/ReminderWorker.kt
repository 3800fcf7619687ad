package com.daltavan.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background work: checks for a newer app version, then fetches and shows
 * due reminders; asks to be retried if that fails.
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {

    override fun doWork(): Result {
        // A failed update check must not stop the reminder check.
        try { Updater.check(applicationContext) } catch (_: Exception) {}
        return try {
            if (Reminders.fetchAndShow(applicationContext)) Result.success()
            else Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}

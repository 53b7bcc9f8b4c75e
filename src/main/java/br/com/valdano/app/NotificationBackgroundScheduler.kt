/*
 * Registers background runs of NotificationSyncWorker with WorkManager, both as a recurring job
 * and as a one-off run on demand, and each run waits for a connected network. Because both use
 * fixed unique names, WorkManager holds at most one periodic and one immediate request from here.
 */
package br.com.valdano.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NotificationBackgroundScheduler {
    private const val PERIODIC_NAME = "valdano_notification_sync"
    private const val IMMEDIATE_NAME = "valdano_notification_sync_now"

    private val connected = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun schedule(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval. UPDATE keeps the existing
        // entry and swaps in this request, so calling this on every app start does not stack
        // duplicate jobs.
        val request = PeriodicWorkRequestBuilder<NotificationSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(connected)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun enqueueNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<NotificationSyncWorker>()
            .setConstraints(connected)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}

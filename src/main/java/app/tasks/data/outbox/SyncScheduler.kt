/*
 * Enqueues the two WorkManager jobs under unique names, both requiring a connected network and
 * retrying with exponential backoff starting at 30 seconds.
 */
package app.tasks.data.outbox

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the WorkManager jobs.
 *
 * - [kickOutbox]: a one-shot, network-constrained job under a unique name
 *   (`APPEND_OR_REPLACE`) that drains queued mutations once connectivity is available.
 * - [schedulePeriodicRefresh]: the every-15-min background merge (minimum work interval).
 */
class SyncScheduler(context: Context) {
    private val wm = WorkManager.getInstance(context.applicationContext)

    /**
     * Shared by both requests, so neither job runs until some network connection is available.
     */
    private val connected =
        Constraints
            .Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    fun kickOutbox() {
        val req =
            OneTimeWorkRequestBuilder<SyncOutboxWorker>()
                .setConstraints(connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        // APPEND_OR_REPLACE chains this request after any pending outbox job, or starts a fresh
        // chain if the existing work failed or was cancelled, so repeated kicks are not dropped.
        wm.enqueueUniqueWork(UNIQUE_OUTBOX, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    fun schedulePeriodicRefresh() {
        val req =
            PeriodicWorkRequestBuilder<RefreshBoardWorker>(15, TimeUnit.MINUTES)
                .setConstraints(connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        // KEEP leaves an already scheduled refresh untouched, so repeated calls neither reset its
        // period nor add a second job.
        wm.enqueueUniquePeriodicWork(UNIQUE_REFRESH, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    private companion object {
        const val UNIQUE_OUTBOX = "outbox-sync"
        const val UNIQUE_REFRESH = "board-refresh"
    }
}

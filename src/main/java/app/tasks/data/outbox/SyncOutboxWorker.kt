/*
 * Runs a non-full sync pass as a background job, with the SyncManager injected through Koin.
 */
package app.tasks.data.outbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Drains the offline outbox + refreshes data once network is available. */
class SyncOutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params),
    KoinComponent {
    private val sync: SyncManager by inject()

    override suspend fun doWork(): Result {
        val report = sync.syncNow(false)
        // A skipped pass reports success; only a drain that ran and returned RETRY_LATER schedules
        // a backoff retry.
        return if (report.ran && report.drain == DrainResult.RETRY_LATER) Result.retry() else Result.success()
    }
}

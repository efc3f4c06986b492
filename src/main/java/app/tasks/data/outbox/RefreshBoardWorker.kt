/*
 * Background job that runs a full sync and reports success.
 */
package app.tasks.data.outbox

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Refresca el pizarrón delegando en [SyncManager.syncNow].
 */
class RefreshBoardWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val sync: SyncManager by inject()

    override suspend fun doWork(): Result {
        // Any exception from syncNow propagates out of doWork.
        sync.syncNow(full = true)
        // Reached only when syncNow returns normally.
        return Result.success()
    }
}

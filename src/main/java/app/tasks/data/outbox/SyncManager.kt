package app.tasks.data.outbox

import app.tasks.data.repo.AuthRepository
import app.tasks.data.repo.SessionManager
import app.tasks.data.repo.TasksRepository
import app.tasks.domain.appError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Orchestrates a sync pass: flush deferred offline logins, drain the outbox,
 * then refresh tasks + the coworker list while a session exists.
 *
 * Re-entrancy is guarded by a [Mutex] (`tryLock`): a caller that arrives while a pass is
 * running returns immediately with `ran = false`. `syncing` exposes the in-flight state.
 */
class SyncManager(
    private val auth: AuthRepository,
    private val processor: OutboxProcessor,
    private val tasks: TasksRepository,
    private val session: SessionManager,
) {
    private val mutex = Mutex()
    private val _syncing = MutableStateFlow(false)
    /** True while a sync pass is in flight. */
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    suspend fun syncNow(full: Boolean): SyncReport {
        // Bail if another pass is already running — let it finish rather than racing.
        if (!mutex.tryLock()) return SyncReport(ran = false, drain = null, refreshError = null)
        // The flag is set only after the lock is won, so a skipped caller never toggles it.
        _syncing.value = true
        try {
            auth.flushPendingLogins()
            val drain = processor.drain()
            // Refresh server data only while still signed in after the drain.
            val refreshError =
                if (session.session.value != null) {
                    // A task refresh failure is kept as an AppError instead of thrown, and
                    // coworkers are still refreshed.
                    val error = tasks.refresh(full).exceptionOrNull()?.appError
                    tasks.refreshCoworkers()
                    error
                } else {
                    null
                }
            return SyncReport(ran = true, drain = drain, refreshError = refreshError)
        } finally {
            // Runs on exceptions too. Unlock is reached only after a successful tryLock, because
            // the early return sits outside the try.
            _syncing.value = false
            mutex.unlock()
        }
    }
}

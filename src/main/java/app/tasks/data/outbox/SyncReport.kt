package app.tasks.data.outbox

import app.tasks.domain.AppError

/** Outcome of a sync pass: [ran] is false when skipped (already running). */
data class SyncReport(
    val ran: Boolean,
    val drain: DrainResult?,
    val refreshError: AppError?,
)

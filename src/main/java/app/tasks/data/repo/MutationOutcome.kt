package app.tasks.data.repo

import app.tasks.data.local.room.TaskEntity

/**
 * Resultado de una mutación sobre una tarea. [task] puede ser null.
 */
data class MutationOutcome(
    val task: TaskEntity?,
    val queued: Boolean
)

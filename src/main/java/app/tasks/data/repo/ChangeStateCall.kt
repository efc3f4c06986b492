package app.tasks.data.repo

import app.tasks.data.api.EstadoRequest
import app.tasks.data.api.TaskDto
import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.TaskState

/**
 * Adaptador: cambio de estado. El motivo se recorta y, si queda vacío,
 * se manda como null.
 */
internal suspend fun TasksRepository.changeStateCall(
    task: TaskEntity,
    to: TaskState,
    motivo: String?,
): TaskDto = api.changeState(
    task.id,
    EstadoRequest(estado = to.wire, motivo = motivo?.trim()?.takeIf { it.isNotEmpty() }),
)

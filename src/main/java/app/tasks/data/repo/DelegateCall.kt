package app.tasks.data.repo

import app.tasks.data.api.DelegarRequest
import app.tasks.data.api.TaskDto
import app.tasks.data.local.room.TaskEntity

/** Adaptador: delegar la tarea a otro coworker, con nota y expectedSeq. */
internal suspend fun TasksRepository.delegateCall(
    task: TaskEntity,
    toUserId: String,
    nota: String?,
    expectedSeq: Int?,
): TaskDto = api.delegate(
    task.id,
    DelegarRequest(aUsuarioId = toUserId, nota = nota, secuenciaEsperada = expectedSeq),
)

package app.tasks.data.repo

import app.tasks.data.api.PatchTaskRequest
import app.tasks.data.api.TaskDto
import app.tasks.data.local.room.TaskEntity

/** Adaptador: afinado fino de tarea. Reemplaza título, descripción y/o prioridad. */
internal suspend fun TasksRepository.patchTaskCall(
    task: TaskEntity,
    titulo: String?,
    descripcion: String?,
    prioridad: Int?,
): TaskDto = api.patchTask(
    task.id,
    PatchTaskRequest(titulo, descripcion, prioridad, null),
)

package app.tasks.data.repo

import app.tasks.data.api.PageDto
import app.tasks.data.api.TaskDto

/** Adaptador: listado de tareas con since opcional, en páginas de 100. */
internal suspend fun TasksRepository.refreshCall(since: String?, page: Int): PageDto<TaskDto> =
    api.tasks(null, null, null, null, null, since, page, TasksRepository.PAGE_SIZE)

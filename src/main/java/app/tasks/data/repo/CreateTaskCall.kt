package app.tasks.data.repo

import app.tasks.data.api.CreateTaskRequest
import app.tasks.data.api.TaskDto

/** Adaptador: crear tarea. */
internal suspend fun TasksRepository.createTaskCall(req: CreateTaskRequest): TaskDto =
    api.createTask(req)

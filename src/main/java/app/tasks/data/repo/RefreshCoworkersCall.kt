package app.tasks.data.repo

import app.tasks.data.api.UserDto

/** Adaptador: la lista de coworkers del equipo. */
internal suspend fun TasksRepository.refreshCoworkersCall(): List<UserDto> =
    api.coworkers()

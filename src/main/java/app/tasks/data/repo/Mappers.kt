/*
 * Converts API transfer objects into local Room entities and domain sessions. Task entities built
 * from server data always get borradorOffline false and delegadoA null, so they are never treated
 * as offline drafts.
 */
package app.tasks.data.repo

import app.tasks.data.api.TaskDto
import app.tasks.data.api.UserDto
import app.tasks.data.local.room.CoworkerEntity
import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.model.UserSession

/**
 * contexto is stored as its toString() text, and null stays null.
 */
internal fun TaskDto.toEntity() = TaskEntity(
    id = id,
    titulo = titulo,
    descripcion = descripcion,
    contexto = contexto?.toString(),
    estado = estado,
    creadoPor = creadoPor,
    asignadaA = asignadaA,
    completadaPor = completadaPor,
    prioridad = prioridad,
    fechaTarea = fechaTarea,
    completedAt = completedAt,
    createdAt = createdAt,
    updatedAt = updatedAt,
    ultimoDelegadoA = ultimoDelegadoA,
    borradorOffline = false,
    delegadoA = null
)

/**
 * Arguments are positional, so their order must match the UserSession constructor; rol is kept
 * here.
 */
internal fun UserDto.toSession() = UserSession(id, nombre, aliasUnico, rol)

/**
 * Coworker entities keep only id, nombre and aliasUnico, and rol is dropped.
 */
internal fun UserDto.toCoworker() = CoworkerEntity(id, nombre, aliasUnico)

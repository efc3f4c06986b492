package app.tasks.domain

/**
 * Actor que decide qué acciones se ofrecen al usuario.
 */
data class TaskActor(val id: String, val isAdmin: Boolean)

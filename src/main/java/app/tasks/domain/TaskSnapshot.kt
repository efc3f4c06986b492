package app.tasks.domain

/** Snapshot de tarea: estado, creador y asignatario. */
data class TaskSnapshot(val estado: TaskState, val creadoPor: String, val asignadaA: String?)

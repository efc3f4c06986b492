/*
 * Lists task states: CREADA, ASIGNADA and EN_CURSO are active, and every other state is closed.
 */
package app.tasks.domain

/**
 * Estados de una tarea.
 */
enum class TaskState {
    CREADA,
    ASIGNADA,
    EN_CURSO,
    COMPLETADA,
    CANCELADA;

    val wire: String get() = name

    val isActive: Boolean get() = this == CREADA || this == ASIGNADA || this == EN_CURSO
    val isClosed: Boolean get() = !isActive

    companion object {
        /**
         * Matches the exact, case-sensitive name, and null or unknown input gives null.
         */
        fun fromWire(s: String?): TaskState? = entries.find { it.name == s }
    }
}

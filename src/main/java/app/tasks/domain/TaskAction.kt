package app.tasks.domain

/** Acción de menú permitida sobre una tarea. */
enum class TaskAction(val target: TaskState?, val label: String) {
    START(TaskState.EN_CURSO, "Iniciar"),
    COMPLETE(TaskState.COMPLETADA, "Completar"),
    ASSIGN(TaskState.ASIGNADA, "Marcar como asignada"),
    DELEGATE(null, "Delegar"),          // sin estado destino fijo
    CANCEL(TaskState.CANCELADA, "Cancelar tarea"),
    /**
     * REOPEN targets ASIGNADA like ASSIGN, so target alone cannot identify an action.
     */
    REOPEN(TaskState.ASIGNADA, "Reabrir")
}

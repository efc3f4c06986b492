package app.tasks.ui.newtask

/** Eventos one-shot de la pantalla de nueva tarea. */
sealed interface NewTaskEvent {
    /**
     * queued tells a queued creation apart from an immediate one.
     */
    data class Created(val queued: Boolean) : NewTaskEvent
    data class Failed(val message: String) : NewTaskEvent
}

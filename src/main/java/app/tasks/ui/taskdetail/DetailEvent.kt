package app.tasks.ui.taskdetail

/** Eventos one-shot del detalle de tarea. */
sealed interface DetailEvent {
    data class Message(val text: String) : DetailEvent
}

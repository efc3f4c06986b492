package app.tasks.ui.history

/** Eventos one-shot del historial. */
sealed interface HistoryEvent {
    val message: String

    data class Message(override val message: String) : HistoryEvent
}

package app.tasks.ui.admin

/** Eventos one-shot de la emisión de QR. */
sealed interface IssueQrEvent {
    data class Message(val message: String) : IssueQrEvent
}

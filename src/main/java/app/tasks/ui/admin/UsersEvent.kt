package app.tasks.ui.admin

// Eventos one-shot del ViewModel.
sealed interface UsersEvent {
    /** Creación correcta: lleva el nombre del usuario creado. */
    data class Created(val nombre: String) : UsersEvent
    /**
     * Plain-text event; unlike Created, it carries no user name.
     */
    data class Message(val text: String) : UsersEvent
}

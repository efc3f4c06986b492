package app.tasks.ui.settings

/** Eventos one-shot de Ajustes. */
sealed interface SettingsEvent {
    data class Message(val text: String) : SettingsEvent
    /** URL guardada y probada con éxito. */
    data class Saved(val url: String) : SettingsEvent
}

package app.tasks.ui.settings

/** El campo editable y la URL guardada en el store se exponen por separado. */
data class SettingsUiState(
    val urlInput: String = "",
    val currentUrl: String = "",
    val busy: Boolean = false,
    val canSave: Boolean = false,
    /** Último resultado de la prueba de conexión. */
    val lastTest: String? = null,
)

/*
 * Immutable screen state for issuing a QR; validity defaults to 15 minutes, countdown to zero.
 */
package app.tasks.ui.admin

data class IssueQrUiState(
    val userId: String,
    val nombre: String,
    val qrPayload: String? = null,
    val expiresAtIso: String? = null,
    val remainingSeconds: Long = 0L,
    val validityMinutes: Int = 15,
    val busy: Boolean = false,
    val issued: Boolean = false,
)

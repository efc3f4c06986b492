/*
 * Serializable request naming the usuarioId and validezMinutos for issuing a QR code.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QrIssueRequest(
    val usuarioId: String,
    val validezMinutos: Int
)

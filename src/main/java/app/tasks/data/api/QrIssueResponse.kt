/*
 * Serializable QR issue reply; expiraEn defaults to null, so decoding accepts JSON without it.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QrIssueResponse(
    val id: String,
    val qrPayload: String,
    val expiraEn: String? = null
)

/*
 * Serializable QR login body carrying the code, plus deviceInfo, which defaults to null.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginRequest(
    val code: String,
    val deviceInfo: String? = null
)

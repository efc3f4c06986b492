package app.tasks.data.api

import kotlinx.serialization.Serializable

/**
 * Respuesta de inicio de registro: ID de tarjeta, token en claro y expiración opcional.
 * Formato: { "cardId": "...", "tokenPlano": "...", "expiresInit": "..." }.
 */
@Serializable
data class RegisterInitResponse(
    val cardId: String,
    val tokenPlano: String,
    val expiresInit: String? = null
)

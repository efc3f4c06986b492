/*
 * Carries one card record through kotlinx serialization; only id and usuarioId must be present.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

/**
 * Fields missing from input take the defaults below, and timestamps stay unparsed strings.
 */
@Serializable
data class CardDto(
    val id: String,
    val usuarioId: String,
    val etiqueta: String? = null,
    val cardUid: String? = null,
    val confirmada: Boolean = false,
    val revocada: Boolean = false,
    val revocadaEn: String? = null,
    val ultimoUso: String? = null,
    val createdAt: String? = null
)

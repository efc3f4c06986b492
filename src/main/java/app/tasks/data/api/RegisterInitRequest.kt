/*
 * Serializable request with a required usuarioId; etiqueta has a null default, so JSON without
 * that key still decodes.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterInitRequest(
    val usuarioId: String,
    val etiqueta: String? = null
)

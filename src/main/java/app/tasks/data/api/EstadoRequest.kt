package app.tasks.data.api

import kotlinx.serialization.Serializable

/**
 * Body para cambiar el estado de una tarea.
 *
 * - [estado]: nuevo estado, obligatorio.
 * - [motivo]: motivo opcional del cambio.
 */
@Serializable
data class EstadoRequest(
    val estado: String,
    val motivo: String? = null,
)

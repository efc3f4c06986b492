package app.tasks.data.api

import kotlinx.serialization.Serializable

/**
 * Body para delegar una tarea a otro usuario.
 *
 * - [aUsuarioId]: usuario destino, obligatorio.
 * - [nota]: nota opcional.
 * - [secuenciaEsperada]: secuencia esperada de la tarea, opcional.
 */
@Serializable
data class DelegarRequest(
    val aUsuarioId: String,
    val nota: String? = null,
    val secuenciaEsperada: Int? = null,
)

/*
 * Serializable record whose defaults let JSON omit any field when decoding.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class JornadaDto(
    val entrada: String? = null,
    val salida: String? = null,
    val minutosTrabajados: Long = 0,
    val metodo: String? = null
)

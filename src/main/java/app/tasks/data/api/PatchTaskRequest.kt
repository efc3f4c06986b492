/*
 * Serializable body for a partial task update, where each of the four fields is optional and
 * defaults to null.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PatchTaskRequest(
    val titulo: String? = null,
    val descripcion: String? = null,
    val prioridad: Int? = null,
    val asignadaA: String? = null
)

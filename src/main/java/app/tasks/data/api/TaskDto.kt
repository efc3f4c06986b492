/*
 * Holds one task record in the shape used for serialized API data, with dates and status kept as
 * plain strings.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Fields without defaults must be present when decoding; absent optional ones take their defaults,
 * such as prioridad 2. contexto stays as raw, unparsed JSON.
 */
@Serializable
data class TaskDto(
    val id: String,
    val titulo: String,
    val descripcion: String? = null,
    val contexto: JsonElement? = null,
    val estado: String,
    val creadoPor: String,
    val asignadaA: String? = null,
    val completadaPor: String? = null,
    val prioridad: Int = 2,
    val fechaTarea: String,
    val completedAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val ultimoDelegadoA: String? = null,
    val secuencia: Int? = null
)

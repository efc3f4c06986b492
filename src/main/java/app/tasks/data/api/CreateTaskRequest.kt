package app.tasks.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Body de la petición para crear una tarea. 6 campos; solo `titulo` es obligatorio.
 */
@Serializable
data class CreateTaskRequest(
    val titulo: String,
    val descripcion: String? = null,
    val contexto: JsonObject? = null,
    val asignadaA: String? = null,
    val prioridad: Int? = null,
    val fechaTarea: String? = null,
)

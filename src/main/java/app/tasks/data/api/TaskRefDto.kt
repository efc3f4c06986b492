package app.tasks.data.api

import kotlinx.serialization.Serializable

/** Referencia corta a una tarea en el reporte del día. */
@Serializable
data class TaskRefDto(
    val id: String,
    val titulo: String,
)

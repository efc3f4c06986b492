package app.tasks.data.api

import kotlinx.serialization.Serializable

/** Quién delegó una tarea recibida y con qué número de delegación. */
@Serializable
data class ViaDelegacionDto(
    val id: String? = null,
    val nombre: String? = null,
    val secuencia: Int? = null,
)

package app.tasks.data.api

import kotlinx.serialization.Serializable

/** Jornada cerrada por attendance/check-out. */
@Serializable
data class AttendanceDto(
    val entrada: String? = null,
    val salida: String? = null,
)

package app.tasks.data.api

import kotlinx.serialization.Serializable

/** Totales del reporte del día. */
@Serializable
data class CuentaDto(
    val creadas: Int = 0,
    val recibidas: Int = 0,
    val completadas: Int = 0,
)

package app.tasks.data.api

import kotlinx.serialization.Serializable

/**
 * Informe de un día: fecha, usuario, jornada, tareas creadas, recibidas y completadas, y cuenta.
 */
@Serializable
data class DayReportDto(
    val fecha: String,
    val usuario: ReportUserDto,
    val jornada: JornadaDto? = null,
    val tareasCreadas: List<TaskRefDto> = emptyList(),
    val tareasRecibidas: List<ReceivedDto> = emptyList(),
    val tareasCompletadas: List<CompletedDto> = emptyList(),
    val cuenta: CuentaDto? = null,
)

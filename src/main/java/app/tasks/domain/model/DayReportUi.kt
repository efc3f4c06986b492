/*
 * Gathers one fecha's report for userName: an optional jornada, the creadas, recibidas and
 * completadas lists, and the fromCache flag.
 */
package app.tasks.domain.model

data class DayReportUi(
    val fecha: String,
    val userName: String,
    val jornada: JornadaUi?,
    val creadas: List<TaskRefUi>,
    val recibidas: List<ReceivedUi>,
    val completadas: List<CompletedUi>,
    val fromCache: Boolean,
)

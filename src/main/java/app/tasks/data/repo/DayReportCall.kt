package app.tasks.data.repo

import app.tasks.data.api.DayReportDto

/** Adaptador: reporte del día de un usuario. */
internal suspend fun TasksRepository.dayReportCall(userId: String, fecha: String): DayReportDto =
    api.dayReport(userId, fecha)

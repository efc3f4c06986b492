package app.tasks.ui.history

import app.tasks.data.repo.TasksRepository
import app.tasks.domain.model.DayReportUi
import app.tasks.domain.model.UserSession

/**
 * Carga el resumen del día indicado para el usuario de la sesión, pidiéndolo al
 * repositorio de tareas.
 */
object DayHistoryLoader {
    /**
     * Returns the repository's Result unchanged, keyed by both the session's user id and name for
     * the given date.
     */
    suspend fun load(
        tasksRepo: TasksRepository,
        me: UserSession,
        fecha: String,
    ): Result<DayReportUi> = tasksRepo.dayReport(me.userId, me.nombre, fecha)
}

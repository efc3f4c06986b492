/*
 * Immutable state for the day history screen; defaults start at today's local date with no tasks,
 * names, report or session, and not loading.
 */
package app.tasks.ui.history

import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.model.DayReportUi
import app.tasks.domain.model.UserSession
import app.tasks.util.Iso

data class DayHistoryUiState(
    val fecha: String = Iso.todayLocal(),
    val tasks: List<TaskEntity> = emptyList(),
    val names: Map<String, String> = emptyMap(),
    val report: DayReportUi? = null,
    val loadingReport: Boolean = false,
    val me: UserSession? = null,
)

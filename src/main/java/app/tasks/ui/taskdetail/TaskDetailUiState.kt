/*
 * Holds immutable state for a task detail screen. Every field has a default, so a bare instance
 * describes a screen with nothing loaded, no dialog open and no work in progress.
 */
package app.tasks.ui.taskdetail

import app.tasks.data.local.room.CoworkerEntity
import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.TaskAction
import app.tasks.domain.TimelineEntry
import app.tasks.domain.model.UserSession

data class TaskDetailUiState(
    val task: TaskEntity? = null,
    val names: Map<String, String> = emptyMap(),
    val timeline: List<TimelineEntry>? = null, // null = sin cargar
    val timelineLoading: Boolean = false,
    val actions: List<TaskAction> = emptyList(),
    val coworkers: List<CoworkerEntity> = emptyList(),
    val me: UserSession? = null,
    val busy: Boolean = false,
    val delegateDialog: Boolean = false,
    val reasonAction: TaskAction? = null,
) {
    /**
     * False when no task is loaded, because the null-safe check only matches an explicit true.
     */
    val isDraft get() = task?.borradorOffline == true
}

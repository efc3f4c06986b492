package app.tasks.ui.board

import app.tasks.data.local.room.TaskEntity
import app.tasks.domain.model.UserSession

/** Estado observable del tablero. */
data class BoardUiState(
    val tasks: List<TaskEntity> = emptyList(),     // ya filtradas
    val totalTasks: Int = 0,
    val names: Map<String, String> = emptyMap(),   // map usuarios id→nombre
    val filter: BoardFilter = BoardFilter(),
    val syncing: Boolean = false,
    val online: Boolean = true,
    val offlineMode: Boolean = false,
    val pending: Int = 0,
    val failed: Int = 0,
    val me: UserSession? = null,
    val closeShiftDialog: Boolean = false,         // diálogo del cierre de turno
    val closing: Boolean = false,
)

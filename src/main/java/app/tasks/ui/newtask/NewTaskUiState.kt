/*
 * Holds the new-task form's state as one immutable value; priority starts at 2, the assignee and
 * session start null, and canSubmit starts false.
 */
package app.tasks.ui.newtask

import app.tasks.domain.model.UserSession

data class NewTaskUiState(
    val titulo: String = "",
    val descripcion: String = "",
    val asignadaA: String? = null,
    val prioridad: Int = 2,
    val busy: Boolean = false,
    val canSubmit: Boolean = false,
    val me: UserSession? = null,
)

/*
 * Holds the board's filter choices: own tasks only, one state, and search text.
 */
package app.tasks.ui.board

import app.tasks.domain.TaskState

data class BoardFilter(
    val onlyMine: Boolean = false,
    val estado: TaskState? = null,   // null = todos
    val query: String = "",
)

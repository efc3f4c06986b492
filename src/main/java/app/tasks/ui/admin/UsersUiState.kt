/*
 * State of the admin users screen: user list, search query, at most one expanded user, and card
 * lists by key.
 */
package app.tasks.ui.admin

import app.tasks.data.api.CardDto
import app.tasks.data.api.UserDto

/**
 * loading starts true, so a fresh state reads as loading.
 */
data class UsersUiState(
    val users: List<UserDto> = emptyList(),
    val query: String = "",
    val loading: Boolean = true,
    val expandedUserId: String? = null,
    val cards: Map<String, List<CardDto>> = emptyMap(),
    val creating: Boolean = false,
)

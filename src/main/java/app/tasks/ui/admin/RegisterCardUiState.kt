/*
 * Immutable UI state for registering a card to one user.
 */
package app.tasks.ui.admin

/**
 * busy follows phase only at construction; copy(phase = ...) keeps the old busy unless it is
 * passed too.
 */
data class RegisterCardUiState(
    val userId: String,
    val nombre: String,
    val phase: RegisterPhase = RegisterPhase.INIT,
    val tagInfo: String? = null,
    val writeAttempts: Int = 0,
    val busy: Boolean = phase == RegisterPhase.INIT || phase == RegisterPhase.WRITING || phase == RegisterPhase.CONFIRMING,
)

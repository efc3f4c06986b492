package app.tasks.data.repo

/** Resultado de un cierre de sesión. */
data class LogoutOutcome(
    val queued: Boolean
)

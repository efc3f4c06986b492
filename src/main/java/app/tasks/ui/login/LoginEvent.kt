package app.tasks.ui.login

/** Lo que le aparece al usuario: un mensaje y si vale la pena reintentar. */
data class LoginEvent(
    val message: String,
    val retryable: Boolean = false,
)

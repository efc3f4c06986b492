package app.tasks.data.local

import kotlinx.serialization.Serializable

/** Login NFC hecho sin conexión, pendiente de enviar al servidor. */
@Serializable
data class PendingLogin(
    val token: String,
    val cardUid: String?,
    val time: Long,
)

package app.tasks.data.api

import kotlinx.serialization.Serializable

/** Login por NFC. */
@Serializable
data class NfcLoginRequest(
    val token: String,
    val cardUid: String? = null,
    val deviceInfo: String? = null
)

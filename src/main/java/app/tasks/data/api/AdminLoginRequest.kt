/*
 * Serializable body for the admin login, sending the alias under the JSON key alias_unico.
 */
package app.tasks.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminLoginRequest(
    @SerialName("alias_unico") val aliasUnico: String,
    val password: String,
)

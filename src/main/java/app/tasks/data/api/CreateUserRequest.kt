package app.tasks.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body de la petición para crear un usuario.
 */
@Serializable
data class CreateUserRequest(
    val nombre: String,
    @SerialName("alias_unico") val aliasUnico: String,
    val rol: String,
    val password: String? = null,
)

package app.tasks.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Usuario tal como lo devuelve el backend (login, users, coworkers). */
@Serializable
data class UserDto(
    val id: String,
    val nombre: String,
    @SerialName("alias_unico") val aliasUnico: String,
    val rol: String,
    val activo: Boolean = true,
)

/*
 * Serializable body for a partial user update, where each of the four fields is nullable and
 * defaults to null.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PatchUserRequest(
    val nombre: String? = null,
    val rol: String? = null,
    val activo: Boolean? = null,
    val nuevoPassword: String? = null
)

/*
 * Serializable session: access token, refresh token and the nested UserDto usuario.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val accessToken: String,
    val refreshToken: String,
    val usuario: UserDto
)

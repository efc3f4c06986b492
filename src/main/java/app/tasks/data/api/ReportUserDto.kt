/*
 * Serializable pair of a user's id and nombre, both required strings.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportUserDto(
    val id: String,
    val nombre: String
)

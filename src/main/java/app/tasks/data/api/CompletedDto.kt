/*
 * Serializable completed-item record; completedAt falls back to null when the input omits it.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompletedDto(
    val id: String,
    val titulo: String,
    val completedAt: String? = null
)

/*
 * Serializable record of a received item; viaDelegacionDe takes its null default when the JSON
 * omits that key.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReceivedDto(
    val id: String,
    val titulo: String,
    val viaDelegacionDe: ViaDelegacionDto? = null
)

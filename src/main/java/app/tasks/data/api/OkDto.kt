/*
 * Serializable acknowledgement body with a single ok flag, defaulting to true when omitted.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OkDto(val ok: Boolean = true)

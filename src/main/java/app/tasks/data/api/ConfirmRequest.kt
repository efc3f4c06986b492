/*
 * Serializable confirm request body whose cardUid is optional and defaults to null when omitted.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRequest(
    val cardUid: String? = null
)

/*
 * Serializable body holding one refreshToken string, which has no default and so must be present
 * when decoding.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)

/*
 * Serializable generic page of items, whose page, size and total default to zero when omitted.
 */
package app.tasks.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PageDto<T>(
    val items: List<T>,
    val page: Int = 0,
    val size: Int = 0,
    val total: Long = 0,
)

/*
 * Serializable title entry flagged as series or not; year, tmdbId and category may be absent when
 * decoding.
 */
package tv.lorvizo.mac

import kotlinx.serialization.Serializable

@Serializable
internal data class DTitle(
    val id: String,
    val series: Boolean,
    val title: String,
    val year: Int? = null,
    val tmdbId: Int? = null,
    val category: String = "",
)

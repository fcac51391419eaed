/*
 * A serializable category record with paging and load counts.
 */
package tv.lorvizo.mac

import kotlinx.serialization.Serializable

@Serializable
internal data class DCategory(
    val id: String, val title: String, val censored: Boolean,
    val total: Int, val pages: Int, val loaded: Int,
)

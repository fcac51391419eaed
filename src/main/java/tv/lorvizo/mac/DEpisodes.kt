/*
 * Serializable record pairing a series id with episode numbers kept as strings.
 */
package tv.lorvizo.mac

import kotlinx.serialization.Serializable

@Serializable data class DEpisodes(val seriesId: String, val numbers: List<String>)

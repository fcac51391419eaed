/*
 * Serializable record of a titled show on a channel between start and stop.
 */
package tv.lorvizo.mac

import kotlinx.serialization.Serializable

@Serializable
internal data class DShow(val channelId: String, val start: Long, val stop: Long, val title: String)

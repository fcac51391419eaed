package tv.lorvizo.portal

import kotlinx.serialization.Serializable

/** A Stalker portal: its address and the set-top box's MAC and serial. */
@Serializable
data class PortalConfig(val url: String, val mac: String, val serial: String)

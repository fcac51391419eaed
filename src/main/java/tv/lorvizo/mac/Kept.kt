/*
 * Pairs a serializable SyncItem with a dirty flag, false by default.
 */
package tv.lorvizo.mac

import kotlinx.serialization.Serializable
import tv.lorvizo.account.SyncItem

/**
 * Decoded data lacking dirty gets false from the default.
 */
@Serializable
internal data class Kept(val item: SyncItem, val dirty: Boolean = false)

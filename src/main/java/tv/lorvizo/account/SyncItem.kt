package tv.lorvizo.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One synced item: a profile's (or, with profile "", the account's) value under kind and key. */
@Serializable
data class SyncItem(
    val profile: String = "",
    val kind: String,
    val key: String,
    val value: JsonElement? = null,
    val deleted: Boolean = false,
    val updatedAt: Long = 0,
)

package tv.lorvizo.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A screen's sign-in: the phone approves [userCode]; the screen asks with [deviceCode] until it is. */
@Serializable
data class DeviceStart(val deviceCode: String, val userCode: String, val verification: String = "",
    val interval: Int = 2, val expiresAt: Long = 0)

/** The account's own words on itself: plan "founder" | "trial" | "free". */
@Serializable
data class Me(val email: String, val plan: String = "free", val languages: List<String> = emptyList(),
    val settings: JsonObject = JsonObject(emptyMap()), val trialEndsAt: Long? = null)

@Serializable
data class Profile(val id: String, val name: String, val kids: Boolean = false)

/** A playlist kept on the account; [config] is SourceConfig's JSON, [provider] its provider card. */
@Serializable
data class RemotePlaylist(val id: String, val name: String = "", val kind: String? = null, val enabled: Boolean = true,
    val position: Int = 0, val config: JsonElement = JsonObject(emptyMap()), val sourceFp: String = "",
    val provider: JsonObject = JsonObject(emptyMap()))

/** What a playlist's provider said of it ([reported]) and what was typed: an end date, notes. */
data class ProviderCard(val reported: JsonElement?, val expires: String?, val notes: String?) {
    /** The typed end date, else the one the provider reported. */
    val end: String?
        get() = expires?.takeIf { it.isNotBlank() }
            ?: ((if (reported is JsonObject) reported["expires"] else reported) as? JsonPrimitive)?.contentOrNull
}

@Serializable
data class Invites(val code: String? = null, val total: Int = 0, val used: Int = 0, val left: Int = 0,
    val founderCode: String? = null, val trialEndsAt: Long? = null)

@Serializable
data class Report(val id: String, val kind: String, val summary: String, val createdAt: Long = 0)

/** A page the service keeps: sent feedback (/f/code) or shared help (/h/code.txt). */
@Serializable
data class Link(val code: String, val url: String)

/** A Family Help code the home hands out: "waiting" | "redeemed" | "expired", with the [helper] who redeemed it. */
@Serializable
data class HelpCode(val code: String, val state: String = "waiting", val expiresAt: Long = 0, val helper: Helper? = null)

/** Someone the home let help: let in until [until] (epoch ms; 0: not let in). */
@Serializable
data class Helper(val id: String, val name: String, val email: String = "", val until: Long = 0, val createdAt: Long = 0)

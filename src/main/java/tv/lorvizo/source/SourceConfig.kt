package tv.lorvizo.source

import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.portal.PortalConfig

/** Where a playlist comes from; saved and synced as JSON. */
@Serializable
sealed class SourceConfig {
    abstract val kindLabel: String

    /** Names this provider and account in synced keys ("<fp>/movie/<id>"); the same for the same account anywhere. */
    val fp: String get() {
        val id = when (this) {
            is Xtream -> "xtream|${host.trimEnd('/').lowercase()}|$username"
            is M3u -> "m3u|${url.trim()}"
            is Stalker -> "stalker|${portal.url.trimEnd('/').lowercase()}|${portal.mac.uppercase()}"
        }
        return MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
    }

    /** An Xtream Codes server, with backup addresses tried in turn when [host] doesn't answer. */
    @Serializable @SerialName("xtream")
    data class Xtream(
        val host: String,
        val username: String,
        val password: String,
        val backups: List<String> = emptyList(),
        /** "ts" (default) or "hls" for live streams. */
        val streamFormat: String = "ts",
        /** Match guide entries by channel name when the provider's guide ids don't match. */
        val guideByName: Boolean = false,
    ) : SourceConfig() {
        override val kindLabel get() = "Xtream Codes"
        fun withStreamFormat(format: String) = copy(streamFormat = format)
        fun withGuideByName(on: Boolean) = copy(guideByName = on)
    }

    @Serializable @SerialName("m3u")
    data class M3u(val url: String) : SourceConfig() {
        override val kindLabel get() = "M3U playlist"
    }

    @Serializable @SerialName("stalker")
    data class Stalker(val portal: PortalConfig) : SourceConfig() {
        override val kindLabel get() = "Stalker portal"
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; classDiscriminator = "kind" }
        fun encode(config: SourceConfig): String = json.encodeToString(serializer(), config)
        fun decode(text: String): SourceConfig = json.decodeFromString(serializer(), text)
    }
}

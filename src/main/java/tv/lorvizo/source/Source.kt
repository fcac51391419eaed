package tv.lorvizo.source

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.player.Intro

/** A provider's channels, guide, films and series, whatever its kind. */
interface Source {
    /** The channel groups and channels, in the provider's order. */
    suspend fun loadLineup(): Lineup

    /** The guide between [from] and [to] (epoch seconds), handed over a part at a time. */
    suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onPart: (List<SourceProgramme>) -> Unit)

    /** Film and series categories; ids start with "m:" for films and "s:" for series. */
    suspend fun vodCategories(): List<VodCategory>

    /** One page (from 1) of a category's titles. */
    suspend fun vodPage(categoryId: String, page: Int): VodPage

    suspend fun searchVod(query: String): List<VodItem>
    suspend fun seasons(series: VodItem): List<Season>
    suspend fun episodes(series: VodItem, season: Season): List<Episode>

    suspend fun liveStream(channel: SourceChannel): StreamRequest
    /** A past programme of a channel that keeps an archive, played like a film. */
    suspend fun pastStream(channel: SourceChannel, programme: SourceProgramme): StreamRequest
    suspend fun filmStream(item: VodItem): StreamRequest
    suspend fun episodeStream(episode: Episode): StreamRequest

    /** Which address answers now ("the main address", "backup address 1", ...), null before the first call. */
    fun addressNow(): String? = null

    /** What the provider said of the account at the last load (its end date as "expires", its status), null where it says nothing. */
    fun said(): JsonObject? = null
}

@Serializable
data class Lineup(val groups: List<SourceGroup>, val channels: List<SourceChannel>)

@Serializable
data class SourceGroup(val id: String, val title: String, val adult: Boolean = false)

@Serializable
data class SourceChannel(
    val id: String,
    val name: String,
    val number: Int = 0,
    val groupId: String? = null,
    val epgId: String? = null,
    val logo: String? = null,
    /** Hours of catch-up the provider keeps; 0 for none. */
    val archiveHours: Int = 0,
    /** The stream address when the list gives it (M3U). */
    val url: String? = null,
    /** Adult, as the provider or the line-up's rules mark it. */
    val adult: Boolean = false,
)

/** A channel as the guide is asked for it. */
data class GuideChannel(val id: String, val epgId: String?, val name: String = "")

/** One programme; [start] and [stop] are epoch seconds. */
@Serializable
data class SourceProgramme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String = "",
)

enum class VodKind { Movie, Series }

@Serializable
data class VodCategory(val id: String, val title: String, val kind: VodKind, val censored: Boolean = false)

data class VodPage(val items: List<VodItem>, val total: Int, val pages: Int)

@Serializable
data class VodItem(
    val id: String,
    val kind: VodKind,
    val title: String,
    val categoryId: String,
    val poster: String?,
    val year: Int? = null,
    val tmdbId: Int? = null,
    val genres: List<String> = emptyList(),
    val plot: String? = null,
    val backdrop: String? = null,
    val rating: Double? = null,
    /** The film's container extension ("mp4", "mkv"), for its stream address. */
    val ext: String? = null,
) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        fun decode(text: String): VodItem? = runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
    }
}

@Serializable
data class Season(val number: Int, val title: String = "")

@Serializable
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val ext: String? = null,
    val durationS: Long = 0,
    val intro: Intro? = null,
)

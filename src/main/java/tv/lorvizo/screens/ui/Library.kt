package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import tv.lorvizo.source.Episode
import tv.lorvizo.source.Season
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * What the viewer has watched, kept per profile in the store (synced with the account): the place
 * reached in each film or series, under "progress" items keyed "<playlist>/<movie|series>/<id>".
 */
class Library(private val app: AppState) {
    @Serializable
    data class Kept(val item: VodItem, val positionMs: Long, val durationMs: Long, val watched: Boolean,
                    val season: Int? = null, val episode: Int? = null, val at: Long = 0L)

    /** A place as the pages show it. */
    data class Place(val key: String, val fp: String, val item: VodItem, val positionMs: Long, val durationMs: Long,
                     val watched: Boolean, val season: Int?, val episode: Int?) {
        val type: VodKind get() = item.kind
        /** A series' episode seen to its end: the next one is what waits. */
        val waiting: Boolean get() = watched && item.kind == VodKind.Series
    }

    private fun key(fp: String, item: VodItem) = "$fp/${if (item.kind == VodKind.Series) "series" else "movie"}/${item.id}"

    /** Keeps where [item] (an [episode] of it, for a series) was left: at [positionMs] of [durationMs]. */
    fun savePlace(item: VodItem, positionMs: Long, durationMs: Long, watched: Boolean, season: Season? = null, episode: Episode? = null) {
        val kept = Kept(item, positionMs, durationMs, watched, season?.number ?: episode?.season, episode?.number, System.currentTimeMillis())
        app.store.put(app.account.profileId, KIND, key(app.catalog.sourceFp, item), json.encodeToJsonElement(Kept.serializer(), kept).jsonObject)
        changes++
    }

    /** The places kept, the latest first. */
    fun places(): List<Place> = app.store.all(app.account.profileId, KIND).mapNotNull { s ->
        val kept = runCatching { json.decodeFromJsonElement(Kept.serializer(), s.value as JsonObject) }.getOrNull() ?: return@mapNotNull null
        Place(s.key, s.key.substringBefore('/'), kept.item, kept.positionMs, kept.durationMs, kept.watched, kept.season, kept.episode)
            .let { it to kept.at }
    }.sortedByDescending { it.second }.map { it.first }

    /** Counts the places kept here, for what shows them to follow. */
    var changes by mutableStateOf(0)
        private set

    companion object {
        const val KIND = "progress"
        private val json = Json { ignoreUnknownKeys = true }
    }
}

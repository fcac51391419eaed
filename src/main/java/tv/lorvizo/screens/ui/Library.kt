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
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.sports.SportsFollow

/**
 * What the viewer has watched, kept per profile in the store (synced with the account): the place
 * reached in each film or series, under "progress" items keyed "<playlist>/<movie|series>/<id>".
 */
class Library(private val app: AppState) {
    @Serializable
    data class Kept(val item: VodItem, val positionMs: Long, val durationMs: Long, val watched: Boolean,
                    val season: Int? = null, val episode: Int? = null, val at: Long = 0L, val play: SourceProgramme? = null)

    /** A place as the pages show it. */
    data class Place(val key: String, val fp: String, val item: VodItem, val positionMs: Long, val durationMs: Long,
                     val watched: Boolean, val season: Int?, val episode: Int?, val play: SourceProgramme? = null) {
        val type: VodKind get() = item.kind
        /** A series' episode seen to its end: the next one is what waits. */
        val waiting: Boolean get() = watched && item.kind == VodKind.Series
    }

    private fun key(fp: String, item: VodItem) = "$fp/${if (item.kind == VodKind.Series) "series" else "movie"}/${item.id}"

    /** Keeps where [item] (an [episode] of it, for a series) was left: at [positionMs] of [durationMs]. */
    fun savePlace(item: VodItem, positionMs: Long, durationMs: Long, watched: Boolean, season: Season? = null, episode: Episode? = null,
                  play: SourceProgramme? = null) {
        val kept = Kept(item, positionMs, durationMs, watched, season?.number ?: episode?.season, episode?.number, System.currentTimeMillis(), play)
        app.store.put(app.account.profileId, KIND, key(app.catalog.sourceFp, item), json.encodeToJsonElement(Kept.serializer(), kept).jsonObject)
        changes++
    }

    /** The places kept, the latest first. */
    fun places(): List<Place> = app.store.all(app.account.profileId, KIND).mapNotNull { s ->
        val kept = runCatching { json.decodeFromJsonElement(Kept.serializer(), s.value as JsonObject) }.getOrNull() ?: return@mapNotNull null
        Place(s.key, s.key.substringBefore('/'), kept.item, kept.positionMs, kept.durationMs, kept.watched, kept.season, kept.episode, kept.play)
            .let { it to kept.at }
    }.sortedByDescending { it.second }.map { it.first }

    /** What a profile may see: adult channels and titles, 19-rated ones on kids' and 16-rated on young profiles; [pin] opens locked groups. */
    @Serializable
    data class Limits(val adult: Boolean = false, val nineteenToKids: Boolean = false, val sixteenToYoung: Boolean = false, val pin: String = "")

    /** This profile's limits, as set here or on the phone. */
    fun limits(): Limits {
        changes
        return app.store.get(app.account.profileId, LIMITS, LIMITS)?.value
            ?.let { runCatching { json.decodeFromJsonElement(Limits.serializer(), it) }.getOrNull() } ?: Limits()
    }

    fun setLimits(adult: Boolean, nineteenToKids: Boolean, sixteenToYoung: Boolean) {
        val kept = limits().copy(adult = adult, nineteenToKids = nineteenToKids, sixteenToYoung = sixteenToYoung)
        app.store.put(app.account.profileId, LIMITS, LIMITS, json.encodeToJsonElement(Limits.serializer(), kept))
        changes++
    }

    /** The groups and channels of the playlist [fp] this profile said are not adult, whatever their names say. */
    fun notAdult(fp: String): Set<String> =
        app.store.all(app.account.profileId, NOT_ADULT).filter { it.key.startsWith("$fp/") }.map { it.key.substringAfter('/') }.toSet()

    /** The leagues and teams this profile follows. */
    fun sportsFollows(): List<SportsFollow> {
        changes
        return app.store.all(app.account.profileId, SPORTS).mapNotNull { s ->
            s.value?.let { runCatching { json.decodeFromJsonElement(SportsFollow.serializer(), it) }.getOrNull() }
        }
    }

    /** Follows [follow] ([on]), or stops following it. */
    fun followSports(follow: SportsFollow, on: Boolean) {
        app.store.put(app.account.profileId, SPORTS, "${follow.kind}/${follow.name.lowercase()}",
            if (on) json.encodeToJsonElement(SportsFollow.serializer(), follow) else null)
        changes++
    }

    /** The recordings (programmes played again from an archive) kept, the latest first. */
    fun recordings(): List<Place> = places().filter { it.play != null }

    /** Counts the places kept here, for what shows them to follow. */
    var changes by mutableStateOf(0)
        private set

    companion object {
        const val KIND = "progress"
        private const val LIMITS = "limits"
        private const val NOT_ADULT = "notadult"
        private const val SPORTS = "sports"
        private val json = Json { ignoreUnknownKeys = true }
    }
}

/** What Continue Watching shows: the places left part-way in this playlist ([kind]'s only, unless null), the latest first. */
fun continueCards(app: AppState, kind: VodKind?): List<Library.Place> {
    app.library.changes
    return app.library.places().filter { !it.watched && it.fp == app.catalog.sourceFp && (kind == null || it.type == kind) }
}

/** The line under a Continue Watching card: "S1 E2 · 3 min left", "CATCH-UP · 1 h 5 min left". */
fun continueSubtitle(place: Library.Place): String {
    val min = (place.durationMs - place.positionMs).coerceAtLeast(0) / 60_000
    val left = if (place.durationMs <= 0) null else if (min >= 60) "${min / 60} h ${min % 60} min left" else "$min min left"
    return listOfNotNull(if (place.play != null) "CATCH-UP" else null, place.episode?.let { "S${place.season} E$it" }, left).joinToString(" · ")
}

/** Carries on from [place]: a recording plays on from where it was left, a title opens its page. */
fun carryOn(app: AppState, place: Library.Place) {
    val play = place.play ?: return openTitle(app, place.item)
    app.catalog.channels.firstOrNull { it.id == play.channelId }?.let { app.watchFrom(it, play, place.positionMs) }
}

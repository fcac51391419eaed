package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import tv.lorvizo.source.Episode
import tv.lorvizo.source.Season
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.sports.SportsFollow

/**
 * What the viewer has watched, kept per profile in the store (synced with the account): the place
 * reached in each film or series, under "progress" items keyed "<playlist>/<movie|series>/<id>";
 * My List ("mylist"), the series followed for new episodes ("follow"), and the shows watched
 * together by several profiles ("tprogress", the account's, with each profile's "tpeek" ahead of it).
 * Each value carries its title as [VodItem.encode] under "item".
 */
class Library(private val app: AppState) {
    @Serializable
    data class Kept(val positionMs: Long, val durationMs: Long, val watched: Boolean,
                    val season: Int? = null, val episode: Int? = null, val at: Long = 0L, val item: JsonElement,
                    val play: SourceProgramme? = null)

    @Serializable
    data class Listed(val item: String, val addedAt: Long = 0L)

    /** A followed series and the newest episode the playlist had when it was last looked at. */
    @Serializable
    data class Follow(val seriesId: String, val season: Int? = null, val episode: Int? = null, val at: Long = 0L, val item: String)

    /** The place of a show watched together by [profiles] (ids). */
    @Serializable
    data class TogetherPlace(val positionMs: Long, val durationMs: Long, val profiles: List<String>,
                             val season: Int? = null, val episode: Int? = null, val at: Long = 0L, val item: String)

    /** A place as the pages show it. */
    data class Place(val key: String, val fp: String, val item: VodItem, val positionMs: Long, val durationMs: Long,
                     val watched: Boolean, val season: Int?, val episode: Int?, val play: SourceProgramme? = null) {
        /** "episode" for a series' place, "movie" for a film's. */
        val type: String get() = if (item.kind == VodKind.Series) "episode" else "movie"
        /** A series' episode seen to its end: the next one is what waits. */
        val waiting: Boolean get() = watched && item.kind == VodKind.Series
    }

    /** A followed series with an episode newer than its place; [caption] says which. */
    data class NewEpisode(val place: Place, val caption: String)

    /** A show this profile watches together with [others] (their names); [item] null when it can't be read. */
    data class Shared(val key: String, val item: VodItem?, val others: List<String>, val place: TogetherPlace)

    private fun key(fp: String, item: VodItem) = "$fp/${if (item.kind == VodKind.Series) "series" else "movie"}/${item.id}"

    /** Keeps where [item] (an [episode] of it, for a series) was left: at [positionMs] of [durationMs]. */
    fun savePlace(item: VodItem, positionMs: Long, durationMs: Long, watched: Boolean, season: Season? = null, episode: Episode? = null,
                  play: SourceProgramme? = null) =
        keep(app.catalog.sourceFp, item, positionMs, durationMs, watched, season?.number ?: episode?.season, episode?.number, play)

    private fun keep(fp: String, item: VodItem, positionMs: Long, durationMs: Long, watched: Boolean, season: Int?, episode: Int?,
                     play: SourceProgramme? = null) {
        // Adult titles leave no history: no place here, nothing on the account.
        if (item.categoryId in app.catalog.skipsAhead()) return
        val kept = Kept(positionMs, durationMs, watched, season, episode, System.currentTimeMillis(), JsonPrimitive(item.encode()), play)
        put(app.account.profileId, KIND, key(fp, item), Kept.serializer(), kept)
    }

    /** The places kept, the latest first. */
    fun places(): List<Place> = read(app.account.profileId, KIND, Kept.serializer()).mapNotNull { (key, kept) ->
        // The title as VodItem.encode() gives it; places kept by earlier builds hold it as an object.
        val item = VodItem.decode((kept.item as? JsonPrimitive)?.content ?: kept.item.toString()) ?: return@mapNotNull null
        Place(key, key.substringBefore('/'), item, kept.positionMs, kept.durationMs, kept.watched, kept.season, kept.episode, kept.play) to kept.at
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

    /** Marks the new episodes of [place]'s series watched: the place moves to the newest one known. */
    fun markWatched(place: Place) {
        val f = followOf(place.fp, place.item.id) ?: return
        keep(place.fp, place.item, place.durationMs, place.durationMs, true, f.season ?: place.season, f.episode ?: place.episode)
    }

    // ---- My List and follows ------------------------------------------------------------------

    fun myList(): List<VodItem> = read(app.account.profileId, LIST, Listed.serializer())
        .sortedByDescending { it.second.addedAt }.mapNotNull { VodItem.decode(it.second.item) }

    fun inMyList(item: VodItem): Boolean = app.store.get(app.account.profileId, LIST, key(app.catalog.sourceFp, item)) != null

    /** Puts [item] on My List or takes it off; a series on the list is followed for new episodes. */
    fun setMyList(item: VodItem, on: Boolean) {
        val fp = app.catalog.sourceFp
        if (on) put(app.account.profileId, LIST, key(fp, item), Listed.serializer(), Listed(item.encode(), System.currentTimeMillis()))
        else app.store.put(app.account.profileId, LIST, key(fp, item), null)
        if (item.kind == VodKind.Series && on && followOf(fp, item.id) == null)
            put(app.account.profileId, FOLLOW, key(fp, item), Follow.serializer(), Follow(item.id, at = System.currentTimeMillis(), item = item.encode()))
        changes++
    }

    /** The follow of the series [id] in the playlist [fp], as the account has it. */
    fun follow(fp: String, id: String): Follow? = followOf(fp, id)

    private fun followOf(fp: String, id: String): Follow? =
        app.store.get(app.account.profileId, FOLLOW, "$fp/series/$id")?.let { decode(Follow.serializer(), it.value) }

    fun stopFollowing(fp: String, item: VodItem) {
        app.store.put(app.account.profileId, FOLLOW, key(fp, item), null)
        app.log.add("new episodes: stopped following ${item.title}")
        changes++
    }

    /** Looks at the playlist's last season of each followed series (asking the provider afresh) and keeps its newest episode. */
    suspend fun lookForNewEpisodes() {
        val src = app.catalog.fresh() ?: return
        val fp = app.catalog.sourceFp
        for ((key, f) in read(app.account.profileId, FOLLOW, Follow.serializer()).filter { it.first.startsWith("$fp/") }) {
            val item = VodItem.decode(f.item) ?: continue
            val last = runCatching { src.seasons(item).maxByOrNull { it.number }?.let { s -> src.episodes(item, s).maxByOrNull { it.number } } }
                .onFailure { app.log.add("new episodes: ${item.title}: ${it.message}") }.getOrNull() ?: continue
            if (last.season == f.season && last.number == f.episode) continue
            put(app.account.profileId, FOLLOW, key, Follow.serializer(), f.copy(season = last.season, episode = last.number, at = System.currentTimeMillis()))
            app.log.add("new episodes: ${item.title} goes up to S${last.season} E${last.number}")
        }
    }

    /** The followed series with an episode after the one their place reached. */
    fun newEpisodes(): List<NewEpisode> = places().filter { it.item.kind == VodKind.Series }.mapNotNull { p ->
        val f = followOf(p.fp, p.item.id) ?: return@mapNotNull null
        val s = f.season ?: return@mapNotNull null
        val e = f.episode ?: return@mapNotNull null
        val at = (p.season ?: 0) to (p.episode ?: 0)
        if (s < at.first || s == at.first && e <= at.second) return@mapNotNull null
        NewEpisode(p, if (s == at.first && e == at.second + 1) "New: S$s E$e" else "New episodes up to S$s E$e")
    }

    // ---- together -----------------------------------------------------------------------------

    /** The shows this profile watches together with other profiles of the account. */
    fun together(): List<Shared> {
        val me = app.account.profileId
        val names = app.account.saved?.profiles.orEmpty().associate { it.id to it.name }
        return read("", TOGETHER, TogetherPlace.serializer()).filter { me in it.second.profiles }.map { (key, t) ->
            Shared(key, VodItem.decode(t.item), t.profiles.filter { it != me }.map { names[it] ?: it }, t)
        }
    }

    /** The place reached in [item], watched together ([alone] false: the shared place moves) or alone (a peek ahead is noted). */
    fun keepTogether(item: VodItem, positionMs: Long, durationMs: Long, season: Int?, episode: Int?, alone: Boolean) {
        val shared = together().firstOrNull { it.item?.let { i -> i.id == item.id && i.kind == item.kind } == true } ?: return
        if (alone) put(app.account.profileId, PEEK, shared.key, Peek.serializer(), Peek(positionMs, season, episode, System.currentTimeMillis()))
        else put("", TOGETHER, shared.key, TogetherPlace.serializer(),
            shared.place.copy(positionMs = positionMs, durationMs = durationMs, season = season, episode = episode, at = System.currentTimeMillis()))
    }

    @Serializable
    data class Peek(val positionMs: Long, val season: Int? = null, val episode: Int? = null, val at: Long = 0L)

    /** Counts the changes kept here, for what shows them to follow. */
    var changes by mutableStateOf(0)
        private set

    private fun <T> put(profile: String, kind: String, key: String, serializer: KSerializer<T>, value: T) {
        app.store.put(profile, kind, key, json.encodeToJsonElement(serializer, value).jsonObject)
        changes++
    }

    private fun <T> read(profile: String, kind: String, serializer: KSerializer<T>): List<Pair<String, T>> =
        app.store.all(profile, kind).mapNotNull { s -> decode(serializer, s.value)?.let { s.key to it } }

    private fun <T> decode(serializer: KSerializer<T>, value: JsonElement?): T? =
        runCatching { json.decodeFromJsonElement(serializer, value as JsonObject) }.getOrNull()

    companion object {
        const val KIND = "progress"
        private const val LIMITS = "limits"
        private const val NOT_ADULT = "notadult"
        private const val SPORTS = "sports"
        const val LIST = "mylist"
        const val FOLLOW = "follow"
        const val TOGETHER = "tprogress"
        const val PEEK = "tpeek"
        private val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * What Continue Watching shows: the places left part-way, and the series whose next episode waits, in the playlists
 * shown (all of them when Home mixes them); [kind]'s only, unless null; the latest first.
 */
fun continueCards(app: AppState, kind: VodKind?): List<Library.Place> {
    app.library.changes
    val shown = if (app.homeMixes) app.playlists.map { it.sourceFp }.toSet() else setOf(app.catalog.sourceFp)
    return app.library.places().filter { (!it.watched || it.waiting) && it.fp in shown && (kind == null || it.item.kind == kind) }
}

/** The line under a Continue Watching card: "S1 E2 · 3 min left", "CATCH-UP · 1 h 5 min left". */
fun continueSubtitle(place: Library.Place): String {
    if (place.waiting) return "Next: S${place.season} E${(place.episode ?: 0) + 1}"
    val min = (place.durationMs - place.positionMs).coerceAtLeast(0) / 60_000
    val left = if (place.durationMs <= 0) null else if (min >= 60) "${min / 60} h ${min % 60} min left" else "$min min left"
    return listOfNotNull(if (place.play != null) "CATCH-UP" else null, place.episode?.let { "S${place.season} E$it" }, left).joinToString(" · ")
}

/** Carries on from [place]: a recording plays on from where it was left, a title opens its page. */
fun carryOn(app: AppState, place: Library.Place) {
    val play = place.play ?: return openTitle(app, place.item)
    app.catalog.channels.firstOrNull { it.id == play.channelId }?.let { app.watchFrom(it, play, place.positionMs) }
}

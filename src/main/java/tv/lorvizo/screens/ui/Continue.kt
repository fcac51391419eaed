package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/** A Continue Watching card: the film or the episode to go on with, from [place]. */
data class ContinueCard(val item: VodItem, val season: Int?, val episode: Int?, val fp: String, val place: Library.Place)

/**
 * The Continue Watching cards of the playlists shown (all of them when Home mixes them), latest
 * first, of [kind] or of both: places not seen to the end, and a series' next episode after one that was.
 */
fun continueCards(app: AppState, kind: VodKind?): List<ContinueCard> {
    val shown = if (app.homeMixes) app.playlists.map { it.sourceFp }.toSet() else setOf(app.catalog.sourceFp)
    return app.library.places().filter { (!it.watched || it.waiting) && it.fp in shown && (kind == null || it.item.kind == kind) }
        .map { p -> ContinueCard(p.item, p.season, if (p.waiting) p.episode?.plus(1) else p.episode, p.fp, p) }
}

/** The line under a Continue Watching card: the episode, and the time left or that the next one waits. */
fun continueSubtitle(place: Library.Place): String {
    val episode = place.episode?.let { "S${place.season} E$it" }
    if (place.waiting) return "Next: S${place.season} E${(place.episode ?: 0) + 1}"
    val left = if (place.durationMs > 0) "${clock(place.durationMs - place.positionMs)} left" else clock(place.positionMs)
    return listOfNotNull(episode, left).joinToString(" · ")
}

/** Marks the titles this profile watches together with others. */
class TogetherMarks(app: AppState) {
    private val shared = app.library.together()

    /** The shared show [item] of the playlist [fp] is, if it is one. */
    fun of(item: VodItem, fp: String): Library.Shared? =
        shared.firstOrNull { s -> s.key.startsWith("$fp/") && s.item?.let { it.id == item.id && it.kind == item.kind } == true }

    /** [line], said of a show watched together as such. */
    fun caption(item: VodItem, fp: String, line: String): String =
        of(item, fp)?.let { "With ${it.others.joinToString(" and ")} · $line" } ?: line
}

/** Resuming a show watched together: [play] with alone true goes on by oneself (a peek), false together. */
class TogetherAsk(val show: VodItem, val waitFor: List<String>, val play: (Boolean) -> Unit)

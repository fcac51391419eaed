/*
 * Runs the Adult page. Hub keeps the tab, the pages loaded per category and the search results in
 * Compose state, so the page redraws as coroutines fill them in. The shelves load lazily: each
 * open category ends in a "Loading more…" item, and only when that item is truly in view does it
 * call loadMore, which fetches the next page on app.scope and merges it into loaded. The busy set
 * allows one request per category at a time, and fresh() drops everything loaded when the
 * catalog's source fingerprint changes. A search cancels the previous run, then fills byName and
 * inside from a single coroutine while episodesDone counts its progress.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.lineup.HubSearch
import tv.lorvizo.match.SearchText
import tv.lorvizo.nav.GridPlace
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.Episode
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * The Adult page's state: its channels, its films and series shelf by shelf (each category loads a
 * page at a time as its end comes into view), and its own search, which also looks inside series.
 */
class Hub(private val app: AppState) {
    /** 0 channels, 1 films, 2 series. */
    var tab by mutableStateOf(1)

    /**
     * Holds one category's state: the items so far, the total the source last reported, and the
     * number of pages fetched, which gives the next page number.
     */
    private data class Loaded(val items: List<VodItem>, val total: Int, val pages: Int)

    /**
     * It is keyed by category id, and as a state map it makes the shelves redraw when a page
     * arrives.
     */
    private val loaded = mutableStateMapOf<String, Loaded>()
    /**
     * Holds the ids that have a page request in flight. add returns false for an id already
     * present, and that is what stops a second request.
     */
    private val busy = ConcurrentHashMap.newKeySet<String>()
    /**
     * This is the source fingerprint that loaded belongs to; it stays empty until titles first
     * calls fresh.
     */
    private var fp = ""

    /** An episode of [series] the search found. */
    data class EpisodeHit(val series: VodItem, val episode: Episode)

    /** The adult channels, each with its playlist. */
    fun channels(): List<Pair<PlaylistEntry, SourceChannel>> {
        /**
         * Channels appear only when a playlist is current and the profile allows adult content;
         * otherwise the list is empty.
         */
        val entry = app.current?.takeIf { app.limits.adult } ?: return emptyList()
        val adult = app.adultContent().channels
        return app.allChannels().filter { it.id in adult }.map { entry to it }
    }

    /** The [kind] shelves: what was left part-watched, then each adult category as far as it has loaded. */
    fun titles(kind: VodKind): List<AppState.HubTitles> {
        val entry = app.current?.takeIf { app.limits.adult } ?: return emptyList()
        fresh()
        // skipsAhead gives the adult category ids, which filter both the part-watched cards and
        // the categories.
        val adult = app.catalog.skipsAhead()
        val going = continueCards(app, kind).filter { it.item.categoryId in adult }.map { it.item }
        // Continue Watching comes first, and only when it has cards. Its total is simply its own
        // count.
        return listOfNotNull(AppState.HubTitles("Continue Watching", going, going.size, false, entry).takeIf { going.isNotEmpty() }) +
            app.catalog.categoriesOf(kind).filter { it.id in adult }.map { c ->
                val l = loaded[c.id]
                // A category not loaded yet shows as empty with total 0. more() is true for it, so
                // its end item asks for the first page.
                AppState.HubTitles(c.title, l?.items.orEmpty(), l?.total ?: 0, true, entry, c.id)
            }
    }

    /** Whether category [id] has more to load (or nothing loaded yet). */
    fun more(id: String): Boolean = loaded[id].let { it == null || it.items.size < it.total }

    /** Loads the next page of category [id], unless one is on its way. */
    fun loadMore(id: String) {
        val source = app.catalog.source ?: return
        // more() is checked first so that a finished category never claims the busy slot. busy.add
        // both tests for a request and claims the slot.
        if (!more(id) || !busy.add(id)) return
        app.scope.launch {
            try {
                val had = loaded[id]
                // Pages count from 1, so with 2 pages loaded this asks for page 3.
                val page = source.vodPage(id, (had?.pages ?: 0) + 1)
                // distinctBy keeps the first copy of each id, so a title repeated across pages
                // shows once.
                val items = (had?.items.orEmpty() + page.items).distinctBy { it.id }
                // An empty page ends the category: total becomes the item count, so more() turns
                // false. For example, 120 items followed by an empty page gives total 120.
                // Otherwise the total is whatever the page reports.
                loaded[id] = Loaded(items, if (page.items.isEmpty()) items.size else page.total, (had?.pages ?: 0) + 1)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends with its scope. Other
                // errors go only to the log, and the category stays loadable.
                if (e is CancellationException) throw e
                app.log.add("adult page: ${e.message}")
            } finally {
                // This runs on success, failure and cancellation alike, so the id is always freed
                // for the next loadMore.
                busy.remove(id)
            }
        }
    }

    /** Forgets what another playlist loaded. */
    private fun fresh() {
        // titles calls this, so a playlist change is noticed the next time the shelves are built.
        if (fp == app.catalog.sourceFp) return
        fp = app.catalog.sourceFp
        // Clearing loaded makes every category empty with more() true, so paging starts again from
        // page 1.
        loaded.clear()
    }

    // ---- search ---------------------------------------------------------------------------

    var query by mutableStateOf("")
        private set
    private var byName by mutableStateOf<List<VodItem>>(emptyList())
    private val inside = mutableStateMapOf<String, List<EpisodeHit>>()
    var episodesDone by mutableStateOf(0)
        private set
    var episodesTotal by mutableStateOf(0)
        private set
    private var job: Job? = null

    /** Searches the adult titles for [q]: by name over every page, and the episodes of every adult series. */
    fun search(q: String) {
        // query is set before the early returns, so the field shows the typed text even when no
        // search runs.
        query = q
        // The previous run is cancelled and every result is reset, so hits from an older query
        // never mix with new ones.
        job?.cancel()
        byName = emptyList(); inside.clear(); episodesDone = 0; episodesTotal = 0
        val source = app.catalog.source ?: return
        // The return inside ifEmpty leaves search itself, so a query that folds to empty leaves
        // the results cleared.
        val folded = SearchText.fold(q).ifEmpty { return }
        val adult = app.catalog.skipsAhead()
        job = app.scope.launch {
            // A failed search counts as no hits. A result is kept only when it is in an adult
            // category and its title also matches the folded query.
            byName = runCatching { source.searchVod(q) }.getOrDefault(emptyList())
                .filter { it.categoryId in adult && SearchText.matches(it.title, folded) }
            val series = app.catalog.categoriesOf(VodKind.Series).filter { it.id in adult }.flatMap { c ->
                runCatching {
                    val first = source.vodPage(c.id, 1)
                    // Reads every page of each adult series category: page 1, then pages 2 through
                    // first.pages. With pages = 1 the range 2..1 is empty. If any fetch fails,
                    // that category gives nothing.
                    first.items + (2..first.pages).flatMap { source.vodPage(c.id, it).items }
                }.getOrDefault(emptyList())
            }.distinctBy { it.id }
            // The total is set before the loop so the page can show "n of total" while the loop
            // runs.
            episodesTotal = series.size
            for (s in series) {
                // Collects all episodes across a series' seasons, or none if any fetch fails. The
                // series are searched one at a time.
                val hits = runCatching { source.seasons(s).flatMap { source.episodes(s, it) } }.getOrDefault(emptyList())
                    .filter { SearchText.matches(it.title, folded) }
                // Only series with hits are entered, so every list in inside is non-empty, which
                // found() relies on when it calls first().
                if (hits.isNotEmpty()) inside[s.id] = hits.map { EpisodeHit(s, it) }
                episodesDone++
            }
        }
    }

    /** The [kind] titles found: by name, and (series) those with episodes found. */
    fun found(kind: VodKind): List<Pair<PlaylistEntry, VodItem>> {
        val entry = app.current ?: return emptyList()
        val named = byName.filter { it.kind == kind }
        // Each entry in inside gives back its series through its first hit.
        val within = if (kind == VodKind.Series) inside.values.map { it.first().series } else emptyList()
        // A series found both by name and by episode appears once, with name matches first.
        return (named + within).distinctBy { it.id }.map { entry to it }
    }

    /**
     * Returns an empty list for a series with no episode hits.
     */
    fun hits(series: VodItem): List<EpisodeHit> = inside[series.id].orEmpty()

    /** The search pills' counts. */
    fun counts(): Map<HubSearch.Kind, Int> =
        mapOf(HubSearch.Kind.Films to found(VodKind.Movie).size, HubSearch.Kind.Series to found(VodKind.Series).size)
}

/** The Adult page: its tabs and search, and its small picture while one of its channels plays. */
@Composable
fun AdultPage(app: AppState) {
    val hub = app.hub
    // The value is read only so that this page recomposes when the categories arrive.
    app.catalog.vodCategories.collectAsState().value
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Heading("Adult")
        ResultsPreview(app)
        if (!app.limits.adult) Txt("Adult channels and titles are off for this profile.", Hq.Type.callout)
        else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The pills set tab by index (0 channels, 1 films, 2 series), in the same order
            // Hub.tab uses.
            listOf("Channels", "Films", "Series").forEachIndexed { i, t -> PillButton(t, { hub.tab = i }, primary = hub.tab == i) }
            // Each keystroke starts a new search, which cancels the one before it.
            BasicTextField(hub.query, { hub.search(it) }, Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                .background(Hq.Colors.panel).padding(10.dp), textStyle = Hq.Type.body, singleLine = true, cursorBrush = SolidColor(Hq.Colors.text))
        }
        when {
            !app.limits.adult -> {}
            // A non-blank query shows the results in place of whichever tab is chosen.
            hub.query.isNotBlank() -> HubFound(app)
            hub.tab == 0 -> LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val set = hub.channels()
                // Rows are keyed by channel id. A tap passes the whole list together with the
                // row's index.
                itemsIndexed(set, key = { _, c -> c.second.id }) { i, (_, c) ->
                    GroupLine(c.name, app.live.channel?.id == c.id) { app.playFromResults(Page.Adult, set, i) }
                }
            }
            else -> HubShelves(app, if (hub.tab == 1) VodKind.Movie else VodKind.Series)
        }
    }
}

/** The shelves of [kind], each shut or open by its heading; the list's place is kept in the play set. */
@Composable
private fun HubShelves(app: AppState, kind: VodKind) {
    val key = "hub:titles:$kind"
    // The list starts where it was last left for this kind, read from the play set, or at the top
    // when nothing was kept.
    val state = remember(kind) { app.playSet.placeOf(key).let { LazyListState(it?.index ?: 0, it?.offset ?: 0) } }
    LaunchedEffect(state) {
        // Every scroll change is written back under the same key, so the place is still there when
        // the shelves are built again.
        snapshotFlow { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }
            .collect { (i, o) -> app.playSet.keepPlace(key, GridPlace("", i, o)) }
    }
    val shut = app.prefs.adultHubShut
    BoxWithConstraints {
        // Each poster takes its width plus 14 dp of spacing, and the last poster needs no gap,
        // hence the extra 14 added to the width. At 500 dp this gives 514 / 164 = 3.13, so 3
        // columns; the result is never below 1.
        val across = ((maxWidth.value + 14) / (POSTER.value + 14)).toInt().coerceAtLeast(1)
        LazyColumn(state = state, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (shelf in app.hubTitles(kind)) {
                // The shut headings are kept in prefs, so a shelf stays shut the next time the
                // page opens.
                val open = shelf.heading !in shut
                item("h:${shelf.heading}") {
                    // The count is the total the source reported, not the number of titles loaded
                    // so far.
                    Txt("${if (open) "▾" else "▸"}  ${shelf.heading}  ·  ${shelf.total}", Hq.Type.headline,
                        Modifier.fillMaxWidth().clickable { app.prefs.adultHubShut = AdultHub.toggled(app.prefs.adultHubShut, shelf.heading) })
                }
                if (!open) continue
                // Titles are chunked into rows of across posters, and the last row may be shorter.
                itemsIndexed(shelf.titles.chunked(across), key = { i, _ -> "r:${shelf.heading}:$i" }) { _, row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        row.forEach { PosterCard(title = it.title, poster = it.poster, onClick = { app.openHubTitle(shelf.entry, it) }) }
                    }
                }
                val id = shelf.id
                // Keyed by the count too, so a layout from before the last page doesn't count as in view.
                val end = "more:$id:${shelf.titles.size}"
                // Only a shelf with a category id that still has more to load gets an end item.
                if (id != null && app.hub.more(id)) item(end) {
                    Txt("Loading more…", Hq.Type.callout)
                    // The list composes this end ahead of the view too; the page is asked for once it is in view.
                    LaunchedEffect(end) {
                        snapshotFlow { state.layoutInfo.visibleItemsInfo.any { it.key == end } }.first { it }
                        // loadMore skips the call by itself when a page is already on its way or
                        // nothing is left.
                        app.hub.loadMore(id)
                    }
                }
            }
        }
    }
}

/** The search's films and series, with the episodes found in each series. */
@Composable
private fun HubFound(app: AppState) {
    val counts = app.hubCounts()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PillButton("Films ${counts[HubSearch.Kind.Films]}", {}, primary = false)
        PillButton("Series ${counts[HubSearch.Kind.Series]}", {}, primary = false)
        if (app.hubEpisodesDone < app.hubEpisodesTotal)
            Txt("Looking inside series: ${app.hubEpisodesDone} of ${app.hubEpisodesTotal}", Hq.Type.callout, Modifier.padding(8.dp))
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (kind in VodKind.entries) items(app.hubTitlesFound(kind), key = { "${kind}:${it.second.id}" }) { (entry, item) ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Hq.Colors.panel)
                .clickable { app.openHubTitle(entry, item) }.padding(10.dp)) {
                Txt(item.title, Hq.Type.body, maxLines = 1)
                app.hubEpisodeHits(entry, item).forEach { Txt("S${it.episode.season} E${it.episode.number}  ${it.episode.title}", Hq.Type.callout, maxLines = 1) }
            }
        }
    }
}

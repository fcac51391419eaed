package tv.lorvizo.screens.data

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.source.GuideChannel
import tv.lorvizo.source.M3uSource
import tv.lorvizo.source.PlaylistException
import tv.lorvizo.source.PlaylistProblems
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.StalkerSource
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodLoad
import tv.lorvizo.source.XtreamSource

/**
 * One playlist's channels, guide, films and series, loaded in [scope]: the line-up first, then
 * the guide and the films and series side by side (Home's rows before the rest).
 * [stalker] makes the client of a Stalker portal (the app gives it the account's shared session).
 */
class Catalog(
    private val scope: CoroutineScope,
    private val log: EventLog,
    private val stalker: (PortalConfig) -> Source = { StalkerSource(it, log = log::add) },
) {
    sealed interface State {
        data object Loading : State
        data class Ready(val channels: List<SourceChannel>, val groups: List<SourceGroup>) : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    private val _guide = MutableStateFlow<Map<String, List<SourceProgramme>>>(emptyMap())
    private val _sportsAhead = MutableStateFlow<Map<String, List<SourceProgramme>>>(emptyMap())
    private val _guideLoading = MutableStateFlow(false)
    private val _vodCategories = MutableStateFlow<List<VodCategory>>(emptyList())
    private val _vod = MutableStateFlow<Map<String, List<VodItem>>>(emptyMap())
    private val _vodLeft = MutableStateFlow(0)
    val state: StateFlow<State> = _state
    /** Programmes by channel id, from an hour back to [GUIDE_AHEAD_S] ahead, and what [loadPast] added. */
    val guide: StateFlow<Map<String, List<SourceProgramme>>> = _guide
    /** Programmes after the guide's window, up to three days ahead, that look like sport. */
    val sportsAhead: StateFlow<Map<String, List<SourceProgramme>>> = _sportsAhead
    val guideLoading: StateFlow<Boolean> = _guideLoading
    val vodCategories: StateFlow<List<VodCategory>> = _vodCategories
    /** Titles by category id, for the categories loaded so far. */
    val vod: StateFlow<Map<String, List<VodItem>>> = _vod
    /** Categories still to load. */
    val vodLeft: StateFlow<Int> = _vodLeft

    @Volatile var source: Source? = null; private set
    @Volatile var sourceFp: String = ""; private set
    private var job: Job? = null

    val channels: List<SourceChannel> get() = (state.value as? State.Ready)?.channels.orEmpty()

    /** Drops what was loaded: no playlist. */
    fun clear() {
        job?.cancel()
        source = null; sourceFp = ""; config = null
        _state.value = State.Loading; _guide.value = emptyMap(); _sportsAhead.value = emptyMap()
        _vodCategories.value = emptyList(); _vod.value = emptyMap(); _vodLeft.value = 0
    }

    /** Loads [config] afresh, dropping what an earlier load held. */
    fun load(config: SourceConfig) {
        job?.cancel()
        _state.value = State.Loading; _guide.value = emptyMap(); _sportsAhead.value = emptyMap()
        _vodCategories.value = emptyList(); _vod.value = emptyMap(); _vodLeft.value = 0
        sourceFp = config.fp
        this.config = config
        val source = runCatching { sourceOf(config) }.getOrElse { fail(it); return }
        this.source = source
        log.add("playlist: loading ${config.kindLabel}")
        job = scope.launch(Dispatchers.IO) {
            val lineup = try {
                source.loadLineup()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e); return@launch
            }
            log.add("playlist: ${lineup.channels.size} channels in ${lineup.groups.size} groups")
            _state.value = State.Ready(lineup.channels, lineup.groups)
            launch { loadGuide(source, lineup.channels) }
            launch { loadVod(source) }
        }
    }

    private var config: SourceConfig? = null

    private fun sourceOf(config: SourceConfig): Source = when (config) {
        is SourceConfig.Xtream -> XtreamSource(config, log::add)
        is SourceConfig.M3u -> M3uSource(config.url)
        is SourceConfig.Stalker -> stalker(config.portal)
    }

    /** A new client of the playlist loaded, which asks the provider afresh (nothing kept from before). */
    fun fresh(): Source? = config?.let(::sourceOf)

    private fun fail(e: Throwable) {
        val message = generateSequence(e) { it.cause }.filterIsInstance<PlaylistException>().firstOrNull()?.message
            ?: if (e is IOException) PlaylistProblems.NO_ANSWER else PlaylistProblems.UNREADABLE
        if (e !is PlaylistException) log.add("playlist: ${e::class.simpleName}: ${e.message}")
        log.add("playlist failed: $message")
        _state.value = State.Failed(message)
    }

    private suspend fun loadGuide(source: Source, channels: List<SourceChannel>) {
        _guideLoading.value = true
        val now = System.currentTimeMillis() / 1000
        val guide = HashMap<String, MutableList<SourceProgramme>>()
        val ahead = HashMap<String, MutableList<SourceProgramme>>()
        var shown = 0L
        runCatching {
            source.streamGuide(channels.map { GuideChannel(it.id, it.epgId, it.name) }, now - GUIDE_BEHIND_S, now + SPORTS_AHEAD_S) { part ->
                for (p in part) {
                    if (p.start < now + GUIDE_AHEAD_S) guide.getOrPut(p.channelId) { mutableListOf() } += p
                    else if (SPORT.containsMatchIn(p.title)) ahead.getOrPut(p.channelId) { mutableListOf() } += p
                }
                if (System.currentTimeMillis() - shown > 1000) { publish(guide); shown = System.currentTimeMillis() }
            }
        }.onFailure { if (it is CancellationException) throw it; log.add("guide failed: ${it.message}") }
        publish(guide)
        _sportsAhead.value = ahead.mapValues { (_, l) -> l.sortedBy { it.start } }
        log.add("guide: ${guide.values.sumOf { it.size }} programmes for ${guide.size} channels")
        _guideLoading.value = false
    }

    /** Adds [found] to the guide, each channel's programmes once and in time order. */
    private fun publish(found: Map<String, List<SourceProgramme>>) = _guide.update { old ->
        old + found.mapValues { (id, l) -> (old[id].orEmpty() + l).distinctBy { it.start }.sortedBy { it.start } }
    }

    private suspend fun loadVod(source: Source) {
        val categories = runCatching { source.vodCategories() }
            .getOrElse { if (it is CancellationException) throw it; log.add("films and series failed: ${it.message}"); return }
        _vodCategories.value = categories
        val order = VodLoad.order(categories, skipsAhead())
        _vodLeft.value = order.size
        val gate = Semaphore(4)
        val failed = AtomicInteger()
        val loaded = ConcurrentHashMap<String, List<VodItem>>()
        coroutineScope {
            for (c in order) launch {
                gate.withPermit {
                    runCatching { loadCategory(source, c.id) }
                        .onSuccess { items -> loaded[c.id] = items; _vod.update { it + (c.id to items) } }
                        .onFailure { if (it is CancellationException) throw it; failed.incrementAndGet(); log.add("${c.title}: ${it.message}") }
                    _vodLeft.update { it - 1 }
                }
            }
        }
        log.add("films and series: ${loaded.values.sumOf { it.size }} titles in ${loaded.size} categories" +
            (if (failed.get() > 0) ", ${failed.get()} failed" else ""))
    }

    private suspend fun loadCategory(source: Source, id: String): List<VodItem> {
        val first = source.vodPage(id, 1)
        val items = first.items.toMutableList()
        for (page in 2..first.pages) items += source.vodPage(id, page).items.ifEmpty { break }
        return items
    }

    /** Categories Home's rows and the pages pass over: the adult ones, which load last. */
    fun skipsAhead(): Set<String> = vodCategories.value.filter { it.censored }.map { it.id }.toSet()

    /** The titles the pages show: every loaded category but the adult ones. */
    fun shownVod(): Map<String, List<VodItem>> = skipsAhead().let { skip -> vod.value.filterKeys { it !in skip } }

    fun categoriesOf(kind: VodKind): List<VodCategory> = vodCategories.value.filter { it.kind == kind }

    /**
     * The groups of [kind] in the profile's order with its names: only those whose name or a title in
     * them matches [query], and, unless [all], without the hidden ones.
     */
    fun groups(kind: VodKind, query: String? = null, marks: Map<String, VodGroups.Mark> = emptyMap(), all: Boolean = false): List<VodGroups.Group> {
        val cats = categoriesOf(kind).associateBy { it.id }
        val q = query?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        return VodGroups.ordered(cats.keys.toList(), marks).map { id ->
            val c = cats.getValue(id); val m = marks[id]
            VodGroups.Group(id, m?.title ?: c.title, vod.value[id]?.size ?: 0, m?.hidden == true, m?.locked == true, c.title)
        }.filter { g ->
            (all || !g.hidden) && (q == null || q in g.title.lowercase() || vod.value[g.id].orEmpty().any { q in it.title.lowercase() })
        }
    }

    /** The programme on [id] at [at] (epoch s), and the one after it. */
    fun nowNext(id: String, at: Long = System.currentTimeMillis() / 1000): Pair<SourceProgramme?, SourceProgramme?> {
        val list = guide.value[id].orEmpty()
        val i = list.indexOfFirst { it.start <= at && at < it.stop }
        return if (i >= 0) list[i] to list.getOrNull(i + 1) else null to list.firstOrNull { it.start > at }
    }

    /** Adds the recordings [channels] keep, back to [since] or their archive's start, whichever is earlier. */
    fun loadPast(channels: List<SourceChannel>, since: Long) {
        val source = source ?: return
        scope.launch(Dispatchers.IO) {
            val now = System.currentTimeMillis() / 1000
            for (c in channels.filter { it.archiveHours > 0 }) {
                val found = HashMap<String, MutableList<SourceProgramme>>()
                runCatching {
                    source.streamGuide(listOf(GuideChannel(c.id, c.epgId, c.name)), minOf(since, now - c.archiveHours * 3600L), now) { part ->
                        part.forEach { found.getOrPut(it.channelId) { mutableListOf() } += it }
                    }
                }.onFailure { if (it is CancellationException) throw it; log.add("${c.name}: past guide failed: ${it.message}") }
                publish(found)
            }
        }
    }

    private companion object {
        /** Far enough back that the programme before the one on now (a few hours long at most) is held too. */
        const val GUIDE_BEHIND_S = 6 * 3600L
        const val GUIDE_AHEAD_S = 12 * 3600L
        const val SPORTS_AHEAD_S = 3 * 24 * 3600L
        /** Titles that look like sport: a fixture ("A v B") or a competition and its event ("League: ..."). */
        val SPORT = Regex("""\b(v|vs)\b\.?\s|^[^:]{2,40}:\s""")
    }
}

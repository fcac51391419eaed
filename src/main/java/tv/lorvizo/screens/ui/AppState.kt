package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import tv.lorvizo.controls.Watching
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.HubSearch
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.match.SearchText
import tv.lorvizo.nav.GridPlace
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.account.Crashes
import tv.lorvizo.account.Profile
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.platform.UpdateRelease
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.CheckReport
import tv.lorvizo.lineup.ChannelLineup
import tv.lorvizo.player.Intro
import tv.lorvizo.player.SkipIntro
import tv.lorvizo.screens.data.ChannelLogos
import tv.lorvizo.source.Episode
import tv.lorvizo.source.PlaylistCheck
import tv.lorvizo.source.Season
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.StalkerSource
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.sports.Missed
import tv.lorvizo.sports.Sports

/**
 * The whole app as the window shows it: the playlist, where the viewer is, what plays, and the
 * window's own state. [source] is a playlist given at start (it is then the only one), [dev] a
 * developer run, [api] the account service asked for, [args] the command line.
 */
class AppState(
    val platform: AppPlatform,
    val scope: CoroutineScope,
    val log: EventLog,
    val engine: VideoEngine,
    val local: Local,
    val source: SourceConfig?,
    val dev: Boolean,
    val api: String? = null,
    val args: List<String> = emptyList(),
) {
    /** An app on its own for the first-week Home (HomeStart.kt), in the folder HomeStart.home() names. */
    constructor() : this(HomeStart.platform, HomeStart.scope(), EventLog(HomeStart.home()), HomeStart.platform.newEngine(), Local(HomeStart.home()), null, false) { homeStart.shown = true }

    /** The engine the live and film sessions play on. */
    val player: VideoEngine get() = engine
    val prefs = Prefs(local)
    val layout = ScreenLayout(local)
    val store = Store(local.dir)
    val catalog = Catalog(scope, log) { stalker(current, it) }
    val live = LiveSession(engine, scope, log, resolve = ::stream)
    val vod = VodSession<Watch>(engine, scope, log)
    /** The account service's address: the one asked for, else this build's. */
    val service: String = platform.accountService(api, log)
    val account = Account(service, local.dir, store, log, platform.device)
    val updates = platform.updates(service, local.dir, prefs, log, { account.signedIn }, args)
    val newEpisodeChecks = NewEpisodeChecks(this)
    val library = Library(this)
    /** TMDB's popular lists and its art, cast and titles like each title. */
    val ratings = Ratings(this)
    val familyHelp = FamilyHelp(this)
    /** Scroll places of the lists and grids, by key, so a page comes back where it was. */
    val places = Places()
    /** The first-week Home's state (HomeStart.kt), shown by an app made for it. */
    val homeStart = HomeStart(this)

    init {
        shownPlatform = platform
        // The display stays awake while a channel, film or recording plays, in the window or the small picture.
        scope.launch {
            combine(live.status, live.paused, vod.status, vod.paused) { l, lp, v, vp ->
                l == LiveSession.Status.Playing && !lp || v == VodSession.Status.Playing && !vp
            }.collect { platform.keepAwake(it, log) }
        }
    }

    // ---- the playlists --------------------------------------------------------------------

    /** The playlists to choose from: the one given at start, else the account's, else the one kept on this Mac. */
    val playlists: List<PlaylistEntry>
        get() = source?.let { listOf(PlaylistEntry("given", it.kindLabel, it)) }
            ?: if (!account.signedIn) listOfNotNull(keptHere)
            else account.saved?.playlists.orEmpty().filter { it.enabled }.sortedBy { it.position }.mapNotNull { p ->
                runCatching { PlaylistEntry(p.id, p.name, SourceConfig.decode(p.config.toString()), position = p.position) }.getOrNull()
            }
    /** The playlist shown's settings. */
    val config: SourceConfig? get() = current?.config
    var current: PlaylistEntry? by mutableStateOf(null)
        private set
    /** Counts the playlists landed on, so what waits for one starts again with each. */
    var landings by mutableStateOf(0)
        private set

    /** Loads [entry] (the first playlist when null) and lands on it. */
    fun choose(entry: PlaylistEntry? = playlists.firstOrNull()) {
        current = entry
        if (entry == null) return catalog.clear()
        settingUp = false
        if (source == null) prefs.chosenPlaylist = entry.id
        log.add("playlist: ${entry.name}")
        pastFrom = Long.MAX_VALUE
        catalog.load(entry.config)
        landings++
        scope.launch { reportProvider(entry) }
    }

    /** Puts what the provider of [entry] said as it loaded on the playlist's provider card on the account, when that changed. */
    private suspend fun reportProvider(entry: PlaylistEntry) {
        val source = catalog.source
        if (catalog.state.first { it !is Catalog.State.Loading } !is Catalog.State.Ready || current != entry) return
        val said = source?.said() ?: return
        if (account.saved?.playlists.orEmpty().none { it.id == entry.id } || account.providerCard(entry.id)?.reported == said) return
        runCatching { account.setProvider(entry.id, JsonObject(mapOf("reported" to said))) }
    }

    /** Checks [config] with its provider, step by step; the event log says each step. */
    suspend fun checkPlaylist(config: SourceConfig): CheckReport = PlaylistCheck.run(config) { log.add(it) }

    /** Loads the playlist again from its provider. */
    fun reload() {
        live.stop()
        choose(current ?: playlists.firstOrNull())
    }

    /** The playlist to start on: the profile's last, else this Mac's choice, else the first. */
    private fun startingPlaylist(): PlaylistEntry? {
        val last = (store.get(account.profileId, "last", "playlist")?.value as? JsonObject)?.get("playlist")?.jsonPrimitive?.contentOrNull
        return playlists.firstOrNull { it.id == last } ?: playlists.firstOrNull { it.id == prefs.chosenPlaylist } ?: playlists.firstOrNull()
    }

    /** The playlists may have changed (a sync, another screen): the one shown stays while it is there unchanged. */
    fun playlistChanged() {
        if (source != null) return
        val now = current
        val same = now?.let { c -> playlists.firstOrNull { it.id == c.id } }
        if (same != null && same.config == now.config) return
        log.add("playlist: the playlists changed")
        choose(startingPlaylist())
    }

    /** Home mixes the rows of every playlist: All playlists chosen, with more than one. */
    val homeMixes: Boolean get() = prefs.allPlaylists && playlists.size > 1
    /** The playlist Search looks in (its id); null: all of them. */
    var searchPlaylist: String? by mutableStateOf(null)
    private val others = HashMap<String, Catalog>()

    /** Chooses [entry] ([all] false: Home shows it alone), starting again from the page's top, and waits until it has loaded (or failed). */
    suspend fun choosePlaylist(entry: PlaylistEntry, all: Boolean = false) {
        prefs.allPlaylists = all
        keepLast(entry.id)
        startFrom(page, null)
        if (entry.id != current?.id) choose(entry)
        catalog.state.first { it !is Catalog.State.Loading }
    }

    /** Home mixes every playlist, each loaded beside the one shown. */
    fun chooseAllPlaylists() {
        prefs.allPlaylists = true
        keepLast(ALL)
        playlists.forEach { catalogOf(it) }
        log.add("playlist: all of them")
    }

    private fun keepLast(id: String) {
        if (account.signedIn) store.put(account.profileId, "last", "playlist", buildJsonObject { put("playlist", id) })
    }

    /** [entry]'s catalogue: the one shown, or one loaded beside it. */
    fun catalogOf(entry: PlaylistEntry): Catalog = if (entry.id == current?.id) catalog else synchronized(others) {
        others.getOrPut(entry.id) { Catalog(scope, log) { stalker(entry, it) }.also { it.load(entry.config) } }
    }

    /** A portal's client; an account's portal shares its session with the account's other screens. */
    private fun stalker(entry: PlaylistEntry?, portal: PortalConfig) = StalkerSource(portal,
        shared = entry?.id?.takeIf { source == null && account.signedIn }?.let { id -> account.sharedSession { id } }, log = log::add)

    // ---- adding a playlist ----------------------------------------------------------------

    /** The first screen shows again even though a playlist is loaded: the viewer is changing it. */
    private var settingUp by mutableStateOf(false)
    /** The first screen shows: no playlist yet, or the viewer is changing it. */
    val needsSetup: Boolean get() = source == null && (settingUp || current == null)
    /** The playlist being added ("new") or whose page is open in Settings (its id). */
    var editingPlaylist: String? by mutableStateOf(null)
    private var addingAfterTerms = false

    /** Back to the first screen, to add another playlist. */
    fun changePlaylist() {
        settingUp = true
        editingPlaylist = null
    }

    /** Goes on with the playlist shown, leaving the first screen. */
    fun keepPlaylist() { if (current != null) settingUp = false }

    /** Adds a playlist: the kinds, after the terms unless they were accepted here or on the account. */
    fun startAdding() {
        if (account.signedIn || prefs.termsAccepted != null) { editingPlaylist = "new"; return }
        addingAfterTerms = true
        askingTerms = true
    }

    fun acceptTerms() {
        prefs.termsAccepted = Legal.accepted().toString()
        askingTerms = false
        if (addingAfterTerms) editingPlaylist = "new"
        addingAfterTerms = false
    }

    /** Keeps [config] as [name]: on the account when signed in, else on this Mac; then it loads. */
    fun addPlaylist(name: String, config: SourceConfig) {
        editingPlaylist = null
        val json = Json.parseToJsonElement(SourceConfig.encode(config))
        if (!account.signedIn) {
            local.write(PLAYLIST_FILE, buildJsonObject { put("name", name); put("config", json) }.toString())
            keptHere = readKept()
            log.add("playlist: $name kept on this Mac")
            return choose(keptHere)
        }
        catalog.clear()
        scope.launch {
            runCatching { account.addPlaylist(name, json) }
                .onSuccess { p -> log.add("playlist: $name kept on the account"); choose(playlists.firstOrNull { it.id == p.id }) }
                .onFailure { log.add("playlist: $name couldn't be kept on the account: ${it.message}"); settingUp = true }
        }
    }

    /** Deletes the account's playlist [p]; the next one shows, or the first screen. */
    fun deletePlaylist(p: RemotePlaylist) = scope.launch {
        runCatching { account.deletePlaylist(p.id) }.onFailure { log.add("playlist: ${p.name} couldn't be deleted: ${it.message}") }
        log.add("playlist: ${p.name} deleted")
        playlistChanged()
    }

    /** The playlist kept on this Mac, for use without an account. */
    private var keptHere: PlaylistEntry? by mutableStateOf(readKept())

    private fun readKept(): PlaylistEntry? = local.read(PLAYLIST_FILE)?.let { text ->
        runCatching {
            val o = Json.parseToJsonElement(text).jsonObject
            PlaylistEntry("here", o["name"]!!.jsonPrimitive.content, SourceConfig.decode(o["config"].toString()))
        }.getOrNull()
    }

    // ---- where the viewer is --------------------------------------------------------------

    var page: Page by mutableStateOf(Page.Home)
    private val routes = mutableStateMapOf<Page, VodRoute>()
    private val history = mutableStateListOf<Step>()
    var movieRoute: VodRoute?
        get() = routes[Page.Movies]
        set(value) = setRoute(Page.Movies, value)
    var seriesRoute: VodRoute?
        get() = routes[Page.Series]
        set(value) = setRoute(Page.Series, value)

    /** The pages the sidebar and the Go menu offer. */
    val pages: List<Page>
        get() = Page.entries.filter {
            when (it) {
                Page.Adult -> limits.adult && (catalog.skipsAhead().isNotEmpty() || adultContent().channels.isNotEmpty())
                Page.Sports -> catalog.sportsAhead.value.isNotEmpty()
                Page.Setup -> false
                else -> true
            }
        }

    val nav = Nav()

    inner class Nav {
        val canGoBack: Boolean get() = history.isNotEmpty() || routes[page] != null
    }

    fun routeOf(page: Page): VodRoute? = routes[page]

    /** Back, one step; whether it went anywhere. */
    fun goBack(): Boolean = back()

    private fun setRoute(page: Page, route: VodRoute?) {
        if (route == null) routes.remove(page) else routes[page] = route
    }

    /** Goes to [step]; Back comes back here. A group chosen from a group replaces it. */
    fun go(step: Step) {
        val here = Step(page, routeOf(page))
        if (here == step) return
        if (!(here.page == step.page && here.route is VodRoute.Category && step.route is VodRoute.Category)) history += here
        show(step)
    }

    /** Starts again from [page] at [route]: nothing to go back to. */
    fun startFrom(page: Page, route: VodRoute?) {
        history.clear()
        show(Step(page, route))
    }

    private fun show(step: Step) {
        if (watching != null) stopWatching()
        filled = false
        pointed = null
        ratings.person = null
        page = step.page
        setRoute(step.page, step.route)
        if (step.page == Page.Movies || step.page == Page.Series || step.page == Page.LiveTv)
            prefs.startPlace = Prefs.StartPlace(step.page.name, (step.route as? VodRoute.Category)?.id, (step.route as? VodRoute.Details)?.item)
    }

    /** The key a step's grid keeps its scroll place under. */
    fun stepKey(step: Step): String = when (val r = step.route) {
        is VodRoute.Category -> "grid:${step.page}:${r.id}"
        is VodRoute.Details -> "title:${step.page}:${r.item.kind}:${r.item.id}"
        null -> "rows:${step.page}"
    }

    /** Back, one step: a sheet, the multi-view, the film, the filled picture, then the way in. */
    fun back(): Boolean {
        when {
            closeSheet() -> {}
            multi != null -> leaveMultiView(this)
            channelList -> channelList = false
            recentAt != null -> recentAt = null
            filled && watching == null -> leaveFilled()
            fullScreen -> fullScreen = false
            watching != null -> stopWatching()
            filled -> leaveFilled()
            page == Page.LiveTv && (timeTravel || guideFrom != null) -> { timeTravel = false; guideFrom = null }
            history.isNotEmpty() -> show(history.removeAt(history.lastIndex))
            routes[page] != null -> setRoute(page, null)
            page == Page.LiveTv && column == Column.Channels -> column = Column.Groups
            page == Page.LiveTv && live.channel != null -> live.stop()
            else -> return false
        }
        return true
    }

    // ---- sheets ---------------------------------------------------------------------------

    var whosWatching by mutableStateOf(false)
    var signingIn by mutableStateOf(false)
    var askingTerms by mutableStateOf(false)
    var controlsHelp by mutableStateOf(false)
    var feedback: FeedbackState? by mutableStateOf(null)
    var aiHelp: AiHelpState? by mutableStateOf(null)
    var lastCrash: Crashes.Crash? by mutableStateOf(null)
    var crashReport: CrashReport? by mutableStateOf(null)
    var kidsHolding: KidsHoldingPresentation? by mutableStateOf(null)
    /** A PIN question up (a locked group, a limit): it holds the picture where it is until answered. */
    var askPin: PinAsk? by mutableStateOf(null)

    /** A PIN [question]; [answer] takes what was typed and says what is wrong with it, or null when it opens. */
    class PinAsk(val question: String, val answer: (String) -> String?)
    /** The Family Help sheet: "code", "consent", "list", or closed. */
    var familyHelpSheet: String? by mutableStateOf(null)
    /** Resuming a show watched together asks who is watching it. */
    var togetherAsk: TogetherAsk? by mutableStateOf(null)
    /** The invite sheet: the account's code, its link and QR. */
    var inviting by mutableStateOf(false)
    /** The playlist being checked in its sheet. */
    var checking: PlaylistEntry? by mutableStateOf(null)
    /** The account's profiles over the page, opened from the sidebar: who watches here, and switching to another. */
    var profilePreviewOpen by mutableStateOf(false)

    /** Whether the grown-up menus and keys work now (not while the kids' screen is held). */
    val ordinaryAllowed: Boolean get() = kidsHolding == null

    fun openControlsHelp() { controlsHelp = true }

    fun openFamilyHelp() {
        familyHelpSheet = "list"
        familyHelp.act { refresh() }
    }

    private fun closeSheet(): Boolean {
        when {
            profilePreviewOpen -> profilePreviewOpen = false
            askPin != null -> askPin = null
            ratings.person != null -> ratings.person = null
            crashReport != null -> { crashReport?.done?.invoke(); crashReport = null }
            familyHelp.menu != null -> familyHelp.menu = null
            familyHelpSheet != null -> familyHelpSheet = null
            togetherAsk != null -> togetherAsk = null
            editingPlaylist == "new" -> editingPlaylist = null
            feedback != null -> feedback = null
            aiHelp != null -> aiHelp = null
            controlsHelp -> { controlsHelp = false; prefs.controlsNoteSeen = true }
            signingIn -> signingIn = false
            else -> return false
        }
        return true
    }

    /** The held kids' screen lets [key]'s viewer choose again. */
    fun chooseFromHolding(key: String) {
        log.add("kids: choosing again from $key")
        kidsHolding = null
        whosWatching = true
    }

    /** The sign-in this app has landed on (its token), so each lands once. */
    private var landed: String? = null

    /** The account's sign-in finished: its playlists and profiles come in, and who is watching is asked. */
    fun signedIn() {
        if (landed == account.saved?.token) return
        landed = account.saved?.token
        signingIn = false
        log.add("account: signed in")
        adoptSettings()
        if (source == null) choose(startingPlaylist())
        whosWatching = account.saved?.profiles.orEmpty().size > 1
    }

    fun doneWhoIsWatching() { whosWatching = false }

    /** Whether who is watching is asked as the app starts (not from the name, where the same viewer carries on). */
    var whoAtStart = true
        private set

    /** [profile] chosen; asked again from the name ([atStart] false), the viewer already watching carries on. */
    fun chooseProfile(profile: Profile, atStart: Boolean) {
        whoAtStart = false
        if (!atStart && profile.id == account.profileId) {
            whosWatching = false
            return log.add("profile: ${profile.name} carries on")
        }
        chooseProfile(profile)
    }

    /** Lands where the viewer left off whenever a playlist lands or who is watching is answered, as the window does. */
    suspend fun drive() = snapshotFlow { Triple(catalog, whosWatching, landings) }.collectLatest { startOn(null) }

    /** [profile] is watching now: their places and lists, and the playlist they watch. */
    fun chooseProfile(profile: Profile) {
        account.chooseProfile(profile.id)
        log.add("profile: ${profile.name}")
        whosWatching = false
        adoptSettings()
        if (source == null) startingPlaylist().let { if (it?.id != current?.id) choose(it) }
        scope.launch { runCatching { account.sync() }.onFailure { log.add("sync: ${it.message}") } }
    }

    /** The settings each profile has its own of, synced as its "setting" items. */
    private fun adoptSettings() {
        if (!account.signedIn) return
        prefs.adopt(PROFILE_SETTINGS, store.all(account.profileId, "setting").associate { it.key to it.value!! })
    }

    fun signOut() {
        live.stop()
        stopWatching()
        scope.launch { runCatching { account.signOut() }.onFailure { log.add("sign out: ${it.message}") } }
        if (source == null) current = null
        log.add("account: signed out")
    }

    // ---- the menus' owner -----------------------------------------------------------------

    private var lease: Any = Any()

    /** A fresh owner for the menu bar being built; only the newest one's items act. */
    fun mediaLease(): Any = Any().also { lease = it }

    /** Runs a menu's [action] when the menu is the current one and the grown-up menus work. */
    fun ordinaryMenuAction(owner: Any, action: () -> Unit) {
        if (owner !== lease || !ordinaryAllowed) return log.add("menu: not now")
        action()
    }

    // ---- the window -----------------------------------------------------------------------

    var pip by mutableStateOf(false)
    var onTop by mutableStateOf(false)
    var fullScreen by mutableStateOf(false)
    /** The picture fills the window, the pages out of sight. */
    var filled by mutableStateOf(false)
    var windowMinimized by mutableStateOf(false)
    var inFront by mutableStateOf(true)
    var acceptUpdates = false
    /** Ends the app as the window's own quit does; the window sets it. */
    var endApp: () -> Unit = {}
    /** Installs [release]; once its copy is staged the app ends, for the new one to open. */
    fun installUpdate(release: UpdateRelease) { scope.launch { updates.install(release) { endApp() } } }
    var settingsSection by mutableStateOf(SETTINGS_SECTIONS.first())
    var vodGroupsOpen by mutableStateOf(true)
    /** Moves when the layout's panels change, for what shows them to follow. */
    var layoutTick by mutableStateOf(0)
    /** Hours the guide shows across the window. */
    var guideHours by mutableStateOf(GUIDE_HOURS)
    /** The guide's left edge (epoch s) when it isn't at now. */
    var guideFrom: Long? by mutableStateOf(null)
    /** Time travel: the guide on other days, with its day strip. */
    var timeTravel by mutableStateOf(false)
    /** The channel the guide's and the list's keys are on. */
    var highlighted: String? by mutableStateOf(null)
    /** The Live TV column the keys are in. */
    var column by mutableStateOf(Column.Channels)
    /** Live TV's group list: the group it is on, whether it is out, and what is typed to find a group. */
    val groupBrowser = GroupBrowserState(this)
    /** How many keys the groups, the channel list and the guide have taken. */
    var guideKeys by mutableStateOf(0)
        internal set
    /** The digits of a channel number being typed; the channel plays once they stop coming. */
    var typedNumber by mutableStateOf("")
        private set
    private var numberTyped: Job? = null
    /** ← pressed at now without being let go (held, it goes back in time). */
    internal var leftPresses = 0
    /** How far back the archive's past is loaded for the guide. */
    internal var pastFrom = Long.MAX_VALUE
    /** The preview's growing into the window and shrinking back. */
    val zoom = Zoom()
    /** The filled picture's banner (what is on) and its controls. */
    var infoUp by mutableStateOf(false)
    var barUp by mutableStateOf(false)
    /** The channel list over the filled picture. */
    var channelList by mutableStateOf(false)
    /** The recent channels' strip, at this place of [recentChannels]; null when shut. */
    var recentAt: Int? by mutableStateOf(null)
    private val recent = mutableStateListOf<String>()
    /** The title under the pointer, which the page's showcase shows. */
    var pointed: VodItem? by mutableStateOf(null)

    fun fill() {
        if (live.channel == null && watching == null) return
        if (!filled && watching == null) zoom.growing = true
        filled = true
    }
    fun toggleFill() { if (filled) filled = false else fill() }
    fun toggleFullScreen() { fullScreen = !fullScreen }
    fun toggleOnTop(on: Boolean) { onTop = on }
    fun togglePip(on: Boolean) { pip = on && (live.channel != null || watching != null) }
    fun toggleSidebar() = toggleSidebar(this)
    /** Shows the filled picture's banner, or, when it is up, its controls; each goes again after a while. */
    fun showInfo() {
        if (infoUp || barUp) { infoUp = false; barUp = true } else infoUp = true
        scope.launch { delay(BAR_MS); infoUp = false; barUp = false }
    }
    fun toggleGroups() = toggleGroups(this)

    /** The window came to the front again. */
    fun cameBack() { log.add("window: in front") }

    /** The window went behind another. */
    fun wentAway() { log.add("window: behind") }

    /** Sends the changes kept on this Mac to the account now, for [why]. */
    fun sendChanges(why: String) {
        if (!account.signedIn || store.pending().isEmpty()) return
        log.add("sync: sending, $why")
        scope.launch { runCatching { account.sync() }.onFailure { log.add("sync: ${it.message}") } }
    }

    fun newEpisodesCameToFront() = newEpisodeChecks.check("the window came to the front", NewEpisodeChecks.EVERY_MS)

    /** Where OpenSubtitles answers, for subtitles found by a film's name. */
    var subtitlesBase = "https://api.opensubtitles.com/api/v1"

    // ---- live TV --------------------------------------------------------------------------

    /** The group Live TV lists ("@all": every channel). */
    var groupId by mutableStateOf(ALL)
    private var previous: SourceChannel? = null
    val muted: Boolean get() = live.muted

    fun channelsIn(group: String): List<SourceChannel> = if (group == FAVOURITES) favourites() else lineup(group).channels

    /** Live TV's channels of [group] as this profile has them: no hidden groups or channels, no adult ones (the Adult page has those). */
    fun lineup(group: String): ChannelLineup {
        val fp = catalog.sourceFp
        val hiddenGroups = marks.groups(fp).filterValues { it.hidden }.keys
        val hiddenChannels = marks.channels(fp).filterValues { it.hidden }.keys
        val adult = adultContent().channels
        return ChannelLineup(catalog.channels.filter {
            (group == ALL || it.groupId == group) && it.groupId !in hiddenGroups && it.id !in hiddenChannels && it.id !in adult
        })
    }

    /** The playlist's adult groups and channels, by their names, the provider's marks and the profile's "not adult" answers. */
    fun adultContent(): AdultContent.Found = (catalog.state.value as? Catalog.State.Ready)
        ?.let { AdultContent.of(it.groups, it.channels, library.notAdult(catalog.sourceFp)) } ?: AdultContent.Found(emptySet(), emptySet())

    /** Live TV's list: all channels, Sports while the guide has sport, then the groups with channels to show. */
    fun groupEntries(): List<LineupEntry> {
        val groups = (catalog.state.value as? Catalog.State.Ready)?.groups ?: return emptyList()
        val shown = lineup(ALL).channels.mapNotNull { it.groupId }.toSet()
        return listOfNotNull(LineupEntry(ALL, "All channels", LineupEntry.Kind.Own),
            LineupEntry(SPORTS, "Sports", LineupEntry.Kind.Own).takeIf { catalog.sportsAhead.value.isNotEmpty() || sports().board.games.isNotEmpty() }) +
            groups.filter { it.id in shown }.map { LineupEntry(it.id, it.title, LineupEntry.Kind.Group) }
    }

    fun chooseGroup(entry: LineupEntry) { groupId = entry.id }

    /** A digit of a channel number: [NUMBER_MS] after the last one, the channel with that number plays. */
    fun typeDigit(digit: Int) {
        typedNumber = (typedNumber + digit).takeLast(4)
        numberTyped?.cancel()
        numberTyped = scope.launch {
            delay(NUMBER_MS)
            val number = typedNumber.toIntOrNull()
            typedNumber = ""
            catalog.channels.firstOrNull { it.number == number }?.let { highlighted = it.id; play(it) } ?: log.add("keys: no channel $number")
        }
    }

    /** The line-up's marks, kept on the account for all its profiles (profile ""), under "<playlist>/<id>". */
    val marks = Marks()

    inner class Marks {
        fun groups(fp: String): Map<String, LineupSync.Marks> = read("group", fp)
        fun channels(fp: String): Map<String, LineupSync.Marks> = read("channel", fp)

        private fun read(kind: String, fp: String): Map<String, LineupSync.Marks> {
            marksChanged
            return store.all("", kind).filter { it.key.startsWith("$fp/") && it.value != null }
                .associate { it.key.substringAfter('/') to json.decodeFromJsonElement(LineupSync.Marks.serializer(), it.value!!) }
        }
    }

    /** Counts the marks changed here, for what shows them to follow. */
    var marksChanged by mutableStateOf(0)
        private set

    /** Keeps [marks] for the [kind] ("group" or "channel") [id] of the playlist [fp]. */
    fun mark(kind: String, fp: String, id: String, marks: LineupSync.Marks) {
        store.put("", kind, "$fp/$id", json.encodeToJsonElement(LineupSync.Marks.serializer(), marks))
        marksChanged++
    }

    /** Hides this playlist's live group [id], or shows it again. */
    fun setGroupHidden(id: String, hidden: Boolean) = mark("group", catalog.sourceFp, id, LineupSync.Marks(hidden))

    /** The group manager (Settings, Live TV) is open, and the group whose channels it shows. */
    var managingGroups by mutableStateOf(false)
    var managedGroupId: String? by mutableStateOf(null)
        private set

    fun setManageGroup(id: String?) { managedGroupId = id }

    /** What this profile may see. */
    val limits = Limits()

    inner class Limits {
        /** Adult channels and titles are open: the profile said so, and it isn't a kids' profile. */
        val adult: Boolean get() = library.limits().adult && account.profile?.kids != true

        /** Whether the limits hide the [kind] ("live", "movie", "series") group [id] of the playlist [fp]: an adult one while adult is shut. */
        fun hidesGroup(fp: String, kind: String, id: String): Boolean =
            !adult && fp == catalog.sourceFp && id in (if (kind == "live") adultContent().groups else catalog.skipsAhead())
    }

    /** The channels being played through, the page they were chosen on, and the places of the grids. */
    val playSet = PlaySet()
    /** The layer over the filled picture: its controls, its banner, or the picture alone. */
    val watchingLayer: Watching.Showing
        get() = if (barUp) Watching.Showing.Controls else if (infoUp) Watching.Showing.Announce else Watching.Showing.Bare
    /** Something plays filling the window: a channel, a film. */
    val watchingActive: Boolean get() = filled || watching != null
    /** The page shows the small picture of a channel chosen from its results (Adult, Search, Sports). */
    val showsResultsPreview: Boolean get() = live.channel != null && page in PREVIEWS && playSet.now?.page == page

    fun leaveSet(set: PlaySet.InSet?) { playSet.now = set }

    fun showWatchingLayer(layer: Watching.Showing) {
        barUp = layer == Watching.Showing.Controls
        infoUp = layer == Watching.Showing.Announce
    }

    /** Plays [channel] of [set], chosen on [page]: up and down go through the set. Results pages play it in their small picture; elsewhere it fills the window. */
    fun playInSet(page: Page, set: List<SourceChannel>, channel: SourceChannel) {
        if (this.page != page) open(this, page)
        play(channel)
        leaveSet(PlaySet.InSet(page, set))
        if (page !in PREVIEWS) fill()
    }

    /** Plays result [index] of [results] (each with its playlist) chosen on [page]. */
    fun playFromResults(page: Page, results: List<Pair<PlaylistEntry, SourceChannel>>, index: Int) =
        playInSet(page, results.map { it.second }, results[index].second)

    /** A reminder's Watch now: plays [channel] filling the window where the viewer is. */
    fun watchReminded(channel: SourceChannel) {
        play(channel)
        fill()
    }

    /** The channels whose names hold every word of [q], each with the playlist it is in. */
    fun foundChannels(q: String): List<Pair<PlaylistEntry, SourceChannel>> {
        val entry = current ?: return emptyList()
        val folded = SearchText.fold(q)
        return lineup(ALL).channels.filter { SearchText.matches(it.name, folded) }.map { entry to it }
    }

    /** The back arrow on the filled picture: leaves it in one click, unless a PIN question is up. */
    fun leaveFromPicture(): Boolean {
        if (askPin != null || !filled) return false
        leaveFilled()
        return true
    }

    /** A double click on the picture: leaves the filled picture, or fills the window from the small one. */
    fun doubleClickPicture() {
        if (askPin != null) return
        if (filled) leaveFilled() else fill()
    }

    /** Leaves the filled picture for the page under it: its small picture, or, where it has none, the channel closed. */
    private fun leaveFilled() {
        filled = false
        fullScreen = false
        if (watching == null && page != Page.LiveTv && !showsResultsPreview) live.stop()
    }

    /** The sport in the guide on the channels this profile sees, with its follows. */
    fun sports(): Sports = Sports.of(sportsChannels(), sportsGuide(), library.sportsFollows(), System.currentTimeMillis() / 1000)

    /** The followed games that ended lately, while they are worth a card. */
    fun missed(): Missed = Missed.of(sportsChannels(), catalog.guide.value, library.sportsFollows(), System.currentTimeMillis() / 1000)

    private fun sportsChannels() = lineup(ALL).channels + if (limits.adult) catalog.channels.filter { it.id in adultContent().channels } else emptyList()

    private fun sportsGuide(): Map<String, List<SourceProgramme>> {
        val guide = catalog.guide.value
        val ahead = catalog.sportsAhead.value
        return (guide.keys + ahead.keys).associateWith { guide[it].orEmpty() + ahead[it].orEmpty() }
    }

    fun allChannels(): List<SourceChannel> = catalog.channels

    private var lineupOf: Pair<List<SourceChannel>, ChannelLineup>? = null
    /** The channels as Live TV lists them: a channel's copies (HD, FHD, ...) as one. */
    fun lineup(): ChannelLineup = catalog.channels.let { c ->
        lineupOf?.takeIf { it.first === c }?.second ?: ChannelLineup(c).also { lineupOf = c to it }
    }

    /** The channels of [group] that Live TV shows, one of each channel's copies. */
    fun shownChannels(group: String = groupId): List<SourceChannel> = lineup().let { l -> channelsIn(group).filter { it.id in l.shown } }

    /** What the player says of [channel]'s copy: "HD · 3 copies"; null without copies. */
    fun copyBadge(channel: SourceChannel): String? = lineup().copies.of(channel.id)?.let { c ->
        listOfNotNull(ChannelLineup.quality(channel.name), "${c.count} copies").joinToString(" · ")
    }

    /** The favourite channels of this playlist, in line-up order. */
    fun favourites(): List<SourceChannel> {
        favouriteChanges
        val keys = store.all(account.profileId, FAVOURITE).map { it.key }.toSet()
        return catalog.channels.filter { "${catalog.sourceFp}/${it.id}" in keys }
    }

    private var favouriteChanges by mutableStateOf(0)

    /** Makes [channel] a favourite, or no longer one; kept with the account. */
    fun toggleFavourite(channel: SourceChannel) {
        val key = "${catalog.sourceFp}/${channel.id}"
        val on = store.get(account.profileId, FAVOURITE, key) == null
        store.put(account.profileId, FAVOURITE, key, if (on) JsonPrimitive(true) else null)
        favouriteChanges++
        log.add("favourite: ${channel.name} ${if (on) "added" else "removed"}")
    }

    /** The channels played lately, the latest first, without the one playing. */
    fun recentChannels(): List<SourceChannel> = recent.filter { it != live.channel?.id }.mapNotNull { id -> catalog.channels.firstOrNull { it.id == id } }

    /** Whether [programme] of [channel] can be played again from the provider's archive. */
    fun replayable(channel: SourceChannel, programme: SourceProgramme): Boolean {
        val now = System.currentTimeMillis() / 1000
        return channel.archiveHours > 0 && programme.start < now && programme.start >= now - channel.archiveHours * 3600L
    }

    /** How far back (seconds) the guide reaches: the days kept, or the longest archive. */
    fun guideReach(): Long = maxOf(prefs.guideKeepDays * 86_400L, (catalog.channels.maxOfOrNull { it.archiveHours } ?: 0) * 3600L)

    /** The highlighted channel and the programme on it at the guide's time. */
    fun guideFocus(): Pair<SourceChannel, SourceProgramme?>? = focusedChannel()?.let { c ->
        c to catalog.nowNext(c.id, (guideFrom ?: System.currentTimeMillis() / 1000) + 60).first
    }

    internal fun focusedChannel(): SourceChannel? = shownChannels().let { l -> l.firstOrNull { it.id == highlighted } ?: l.firstOrNull { it.id == live.channel?.id } ?: l.firstOrNull() }

    /** Moves the guide [halfHours] on (or back), travelling in time. */
    fun travel(halfHours: Int) {
        timeTravel = true
        moveGuide(this, (guideFrom ?: nowHalfHour()) + halfHours * 1800L)
    }

    /** A resume offered on tuning a channel whose recording was left part-way. */
    var resumeOffer: ResumeOffer? by mutableStateOf(null)

    /** Plays the recording the offer is for, from where it was left. */
    fun acceptResume() {
        val offer = resumeOffer ?: return
        resumeOffer = null
        val channel = catalog.channels.firstOrNull { it.id == offer.play.channelId } ?: return
        watchFrom(channel, offer.play, offer.place.positionMs)
    }

    /** Plays [programme] of [channel] from the archive like a film, [fromMs] into it. */
    fun watchFrom(channel: SourceChannel, programme: SourceProgramme, fromMs: Long = 0L) {
        val src = catalog.source ?: return
        live.stop()
        resumeOffer = null
        val item = VodItem("rec:${channel.id}:${programme.start}", VodKind.Movie, programme.title, "catch-up", channel.logo, plot = programme.description)
        val w = Watch(item, "${programme.title} · ${channel.name}", programme.start + fromMs / 1000, recording = programme).also { watching = it }
        log.add("catch-up: ${channel.name} \"${programme.title}\" from ${fromMs / 1000} s")
        scope.launch { runCatching { liveStopped(); vod.play(w, src.pastStream(channel, programme), fromMs) }.onFailure { log.add("catch-up: ${it.message}") } }
    }

    /** Plays [channel] in Live TV's picture, live or [from] a time (epoch s) on its archive. */
    fun play(channel: SourceChannel, from: Long? = null) {
        catalog.source ?: return
        if (watching != null) stopWatching()
        leaveSet(null)
        live.channel?.takeIf { it.id != channel.id }?.let { previous = it }
        prefs.lastPlace = Prefs.LastChannel(channel.id, channel.name, groupId)
        recent.remove(channel.id)
        recent.add(0, channel.id)
        if (recent.size > RECENT) recent.removeAt(RECENT)
        resumeOffer = library.recordings().firstOrNull { !it.watched && it.fp == catalog.sourceFp && it.play?.channelId == channel.id }
            ?.let { ResumeOffer(it, it.play!!) }
        live.play(channel, from = from)
    }

    /** The stream a channel is asked for with: live, or from a time on its archive. */
    internal suspend fun stream(ask: LiveSession.Ask): StreamRequest {
        val src = catalog.source ?: error("no playlist")
        val from = ask.from ?: return src.liveStream(ask.channel)
        val programme = catalog.guide.value[ask.channel.id].orEmpty().lastOrNull { it.start <= from }
            ?: error("${ask.channel.name} keeps nothing from then")
        return src.pastStream(ask.channel, programme)
    }

    /** Plays [channel] filling the window. */
    fun watchLive(channel: SourceChannel) {
        play(channel)
        filled = true
    }

    /** The next ([by] 1) or earlier (-1) channel of the group. */
    fun zap(by: Int) {
        val set = playSet.now
        val list = (set?.channels ?: channelsIn(groupId)).ifEmpty { return }
        val session = multi?.let { m -> m.screens.getOrNull(m.sound)?.session }?.takeIf { it !== live }
        val at = list.indexOfFirst { it.id == (session ?: live).channel?.id }
        val next = list[Math.floorMod(if (at < 0) 0 else at + by, list.size)]
        if (session != null) session.play(next) else { play(next); leaveSet(set) }
    }

    fun flipToPrevious() { previous?.let { play(it) } }

    fun toggleMute() { live.muted = !live.muted }

    /** Waits for the playlist and starts on channel number [number], or where the viewer left off. */
    suspend fun startOn(number: Int?) {
        if (current == null || whosWatching) return
        val ready = catalog.state.first { it !is Catalog.State.Loading } as? Catalog.State.Ready ?: return
        val last = prefs.lastPlace
        if (number == null && (live.channel != null || watching != null || multi != null)) return
        if (number == null && last != null && prefs.refusedChannel == refusal(last.channel))
            return log.add("startup: ${last.name} was refused by the provider last time, so it isn't played")
        if (number == null && !prefs.startOnLastChannel) return log.add("startup: Start where I left off is off")
        val place = prefs.startPlace?.takeIf { number == null && it.screen != Page.LiveTv.name }
        if (place != null) {
            val p = Page.valueOf(place.screen)
            val group = place.groupId?.let { id -> withTimeoutOrNull(15_000) { catalog.vodCategories.first { it.isNotEmpty() } }?.firstOrNull { it.id == id } }
            log.add("startup: back to ${p.label}${group?.let { ", ${it.title}" } ?: place.item?.let { ", ${it.title}" } ?: ""}")
            return startFrom(p, group?.let { VodRoute.Category(it.id, it.title) } ?: place.item?.let { VodRoute.Details(it) })
        }
        val channel = if (number != null) ready.channels.firstOrNull { it.number == number }
        else last?.let { ready.channels.firstOrNull { c -> c.id == it.channel } }
        if (channel == null) return log.add("startup: ${number?.let { "no channel $it" } ?: "nothing to resume"}")
        log.add("startup: ${if (number != null) "playing" else "resuming"} ${channel.number} ${channel.name}")
        page = Page.LiveTv
        channel.groupId?.takeIf { number == null && prefs.lastPlace?.list != ALL }?.let { groupId = it }
        play(channel)
    }

    // ---- films and series -----------------------------------------------------------------

    var watching: Watch? by mutableStateOf(null)
        private set
    /** The episodes to play after the one playing. */
    private var upNext = emptyList<Episode>()
    /** The opening titles of the episode playing. */
    val intro: Intro? get() = watching?.episode?.intro
    var multi: MultiView? by mutableStateOf(null)
    var query by mutableStateOf("")

    /** How this profile arranged the [kind] groups of this playlist (renamed, hidden, locked, moved), by group id. */
    fun vodMarks(kind: VodKind): Map<String, VodGroups.Mark> {
        marksChanged
        val fp = catalog.sourceFp
        val ids = catalog.categoriesOf(kind).map { it.id }.toSet()
        return store.all(account.profileId, VOD_MARKS).filter { it.key.startsWith("$fp/") && it.value != null }
            .associate { it.key.substringAfter('/') to json.decodeFromJsonElement(VodGroups.Mark.serializer(), it.value!!) }
            .filterKeys { it in ids }
    }

    /** Changes the profile's mark on the [kind] group [id]. */
    fun markVodGroup(kind: VodKind, id: String, change: (VodGroups.Mark) -> VodGroups.Mark) {
        val mark = change(vodMarks(kind)[id] ?: VodGroups.Mark())
        store.put(account.profileId, VOD_MARKS, "${catalog.sourceFp}/$id", json.encodeToJsonElement(VodGroups.Mark.serializer(), mark))
        marksChanged++
    }

    private val opened = mutableStateListOf<String>()

    /** The locked [kind] groups opened with the PIN since the app started. */
    fun vodOpen(kind: VodKind): Set<String> = catalog.categoriesOf(kind).map { it.id }.filter { it in opened }.toSet()

    /** Opens the locked group [id] for this run. */
    fun openLocked(id: String) { if (id !in opened) opened += id }

    // ---- the Adult page -------------------------------------------------------------------

    val hub = Hub(this)

    /** One shelf of the Adult page: a category's titles loaded so far of its [total] ([id] its category), or others. */
    data class HubTitles(val heading: String, val titles: List<VodItem>, val total: Int, val wholeCategory: Boolean,
                         val entry: PlaylistEntry, val id: String? = null)

    /** Shows the Adult page's tab: 0 channels, 1 films, 2 series. */
    fun hubTab(tab: Int) { hub.tab = tab }
    fun hubTitles(kind: VodKind): List<HubTitles> = hub.titles(kind)
    fun setHubQuery(q: String) = hub.search(q)
    fun hubTitlesFound(kind: VodKind): List<Pair<PlaylistEntry, VodItem>> = hub.found(kind)
    fun hubEpisodeHits(entry: PlaylistEntry, series: VodItem): List<Hub.EpisodeHit> = hub.hits(series)
    val hubEpisodesDone: Int get() = hub.episodesDone
    val hubEpisodesTotal: Int get() = hub.episodesTotal
    fun hubCounts(): Map<HubSearch.Kind, Int> = hub.counts()
    fun openHubTitle(entry: PlaylistEntry, item: VodItem) = go(Step(Page.Adult, VodRoute.Details(item)))

    /** The title a page's showcase shows: the one under the pointer, else the page's first. */
    val showcase: VodItem?
        get() {
            val kinds = when (page) { Page.Movies -> listOf(VodKind.Movie); Page.Series -> listOf(VodKind.Series); Page.Home -> VodKind.entries; else -> return null }
            return pointed?.takeIf { it.kind in kinds } ?: kinds.firstNotNullOfOrNull { k ->
                catalog.groups(k).firstNotNullOfOrNull { catalog.vod.value[it.id]?.firstOrNull() }
            }
        }

    /** Plays a film from [startMs]. */
    fun playTitle(item: VodItem, startMs: Long = 0L) {
        val src = catalog.source ?: return
        live.stop()
        val w = Watch(item, item.title, startMs).also { watching = it }
        if (page == Page.Movies || page == Page.Series) prefs.startPlace = Prefs.StartPlace(page.name, (routeOf(page) as? VodRoute.Category)?.id, item)
        log.add("film: ${item.title}")
        scope.launch { runCatching { liveStopped(); vod.play(w, src.filmStream(item), startMs) }.onFailure { log.add("film: ${it.message}") } }
    }

    /** Plays [episode] of [season], then [next] in turn; [resume] starts where it was left. */
    fun playEpisode(series: VodItem, season: Season, episode: Episode, next: List<Episode>, startMs: Long, resume: Boolean) {
        val kept = library.places().firstOrNull { it.item.id == series.id && it.fp == catalog.sourceFp && it.season == season.number && it.episode == episode.number }
        playEpisode(series, episode, if (resume && kept != null && !kept.watched) kept.positionMs else startMs)
        upNext = next
    }

    /** Plays a series' [episode]. */
    fun playEpisode(series: VodItem, episode: Episode, startMs: Long = 0L) {
        upNext = emptyList()
        val src = catalog.source ?: return
        live.stop()
        val w = Watch(series, "${series.title} · S${episode.season} E${episode.number}", startMs, episode).also { watching = it }
        scope.launch { runCatching { liveStopped(); vod.play(w, src.episodeStream(episode), startMs) }.onFailure { log.add("episode: ${it.message}") } }
    }

    /** Waits for the live picture to have stopped, so a film opening on the same engine isn't stopped by it. */
    private suspend fun liveStopped() = live.status.first { it == LiveSession.Status.Idle }

    /** Past the opening titles. */
    fun skipIntro() { intro?.let { vod.seekTo(it.endMs) } }

    fun stopWatching() {
        upNext = emptyList()
        vod.stop()
        watching = null
        filled = false
        alone = null
    }

    /** Whether the show playing is watched together (false) or alone (true); null: it isn't a shared one. */
    private var alone: Boolean? = null

    /** Goes on from [place]: a film or an episode where it was left, or a series' next episode; a show watched together asks first. */
    fun resume(place: Library.Place) {
        val shared = TogetherMarks(this).of(place.item, place.fp)
        if (shared != null) {
            togetherAsk = TogetherAsk(place.item, shared.others) { alone ->
                togetherAsk = null
                val t = shared.place
                if (alone) resumeAt(place.item, place.season, place.episode, place.positionMs, place.waiting)
                else resumeAt(place.item, t.season ?: place.season, t.episode ?: place.episode, t.positionMs, false)
                this.alone = alone
            }
            return
        }
        resumeAt(place.item, place.season, place.episode, place.positionMs, place.waiting)
    }

    private fun resumeAt(item: VodItem, season: Int?, episode: Int?, at: Long, next: Boolean) {
        if (item.kind == VodKind.Movie) return playTitle(item, at)
        val src = catalog.source ?: return
        scope.launch {
            runCatching {
                val s = src.seasons(item).firstOrNull { it.number == (season ?: 1) } ?: error("no season $season")
                val list = src.episodes(item, s).sortedBy { it.number }
                val e = if (next) list.firstOrNull { it.number > (episode ?: 0) } else list.firstOrNull { it.number == episode }
                playEpisode(item, e ?: error("no episode after $episode"), if (next) 0L else at)
            }.onFailure { log.add("resume ${item.title}: ${it.message}") }
        }
    }

    /** Marks the new episodes of [place]'s series as watched. */
    fun markWatched(place: Library.Place) {
        library.markWatched(place)
        log.add("new episodes: ${place.item.title} marked watched")
    }

    // ---- keys -----------------------------------------------------------------------------

    /** The window's keys; those it doesn't use go on to the page (the search field). */
    fun onKey(event: KeyEvent): Boolean {
        if (event.isMetaPressed || !ordinaryAllowed) return false
        if (event.type == KeyEventType.KeyUp) return event.key == Key.DirectionLeft && leftUp(this)
        if (event.type != KeyEventType.KeyDown) return false
        // The profiles' preview keeps the keys for its own buttons, but Esc.
        if (profilePreviewOpen) return event.key == Key.Escape && back()
        val typing = (page == Page.Search || groupBrowser.finding) && watching == null && !filled
        val onLive = filled && watching == null && multi == null
        recentAt?.let { at ->
            val list = recentChannels()
            when (event.key) {
                Key.DirectionLeft, Key.DirectionRight -> recentAt = (at + if (event.key == Key.DirectionLeft) -1 else 1).coerceIn(0, (list.size - 1).coerceAtLeast(0))
                Key.Enter -> { recentAt = null; list.getOrNull(at)?.let { play(it) } }
                Key.Escape -> back()
                else -> return false
            }
            return true
        }
        return when (event.key) {
            Key.Escape -> if (filled && barUp) { barUp = false; true } else back()
            Key.Spacebar -> if (typing) false else { if (watching != null) vod.togglePause() else live.togglePause(); true }
            Key.F -> if (typing) false else { toggleFullScreen(); true }
            Key.R -> if (!typing && live.channel != null && watching == null && recentChannels().isNotEmpty()) { recentAt = 0; true } else false
            Key.DirectionUp -> if (onLive) { zap(-1); true } else liveKey(this, event.key)
            Key.DirectionDown -> if (onLive) { zap(1); true } else liveKey(this, event.key)
            Key.DirectionLeft -> if (onLive) { if (!barUp) channelList = true; true } else liveKey(this, event.key)
            Key.DirectionRight -> !onLive && liveKey(this, event.key)
            Key.Enter -> when {
                typing -> false
                watching != null && SkipIntro.showsAt(intro, vod.position.value) -> { skipIntro(); true }
                onLive -> { showInfo(); true }
                watching != null -> { toggleFill(); true }
                else -> liveKey(this, event.key)
            }
            // A channel number, on Live TV with no field over it that takes digits.
            in DIGITS -> if (typing || (page != Page.LiveTv && !onLive) || askPin != null || feedback != null || signingIn || editingPlaylist != null) false
                else { typeDigit(DIGITS.indexOf(event.key)); true }
            else -> false
        }
    }

    /** What the refused channel [id] of this playlist is remembered as. */
    private fun refusal(id: String) = "${catalog.sourceFp}:$id:refused"

    init {
        // The place reached in a film or an episode (or a recording) is kept as it plays, and when it stops; at an
        // episode's end the next one plays.
        vod.onPlace = { w, at, length ->
            val whole = length.takeIf { it > 0 } ?: w.recording?.let { (it.stop - it.start) * 1000 } ?: 0L
            library.savePlace(w.item, at, whole, whole > 0 && at >= whole * 95 / 100, episode = w.episode, play = w.recording)
            alone?.let { library.keepTogether(w.item, at, whole, w.episode?.season, w.episode?.number, it) }
            val next = upNext.firstOrNull()
            if (next != null && w.episode != null && length > 0 && at >= length) scope.launch {
                val rest = upNext.drop(1)
                playEpisode(w.item, next)
                upNext = rest
            }
        }
        ChannelLogos.use(local)
        // Signed in, TMDB's popular lists are asked for (through the account service).
        scope.launch {
            snapshotFlow { account.signedIn }.collect { if (it) runCatching { ratings.loadPopular() }.onFailure { e -> log.add("ratings: ${e.message}") } }
        }
        landed = account.saved?.token
        // A code on show for a phone to approve is asked after until the phone has, and the app lands signed in.
        scope.launch {
            snapshotFlow { account.pending }.collectLatest { start ->
                while (start != null && !account.signedIn) {
                    delay(2_000)
                    if (runCatching { account.poll(start) }.getOrDefault(false)) signedIn()
                }
            }
        }
        // Trouble worth a report goes to the account.
        live.onIncident = { kind, summary ->
            if (account.signedIn) scope.launch { runCatching { account.report(kind, summary) }.onFailure { log.add("report: ${it.message}") } }
        }
        live.copies = { c -> lineup().copies.of(c.id)?.channels.orEmpty().filter { it.id != c.id } }
        // Back after a long while, the viewer is asked who is watching.
        val away = System.currentTimeMillis() - (prefs.lastActive.toLongOrNull() ?: 0L)
        if (account.signedIn && account.saved?.profiles.orEmpty().size > 1 && away > AWAY_MS) whosWatching = true
        prefs.lastActive = System.currentTimeMillis().toString()
        // The playlist given at start, the profile's on the account, or the one kept here loads at once.
        choose(startingPlaylist())
        // Each profile has its own settings: a change here is kept as the profile's, and theirs from the account apply.
        prefs.changed = { name, value -> if (name in PROFILE_SETTINGS && account.signedIn) store.put(account.profileId, "setting", name, value) }
        store.taken = { items -> if (items.any { it.kind == "setting" && it.profile == account.profileId }) adoptSettings() }
        // While something plays, the account hears that this screen played; while the first screen waits, it looks for a playlist.
        scope.launch {
            while (true) {
                delay(5_000)
                if (live.status.value is LiveSession.Status.Playing || watching != null) account.played()
                if (account.signedIn && needsSetup && editingPlaylist == null && !signingIn)
                    runCatching { account.sync(); playlistChanged() }
            }
        }
        // A channel the provider refuses is remembered, so the next start doesn't play it.
        scope.launch {
            live.status.collect { s ->
                val id = live.channel?.id ?: return@collect
                if (s is LiveSession.Status.Failed && s.refused) prefs.refusedChannel = refusal(id)
                else if (s is LiveSession.Status.Playing && prefs.refusedChannel == refusal(id)) prefs.refusedChannel = null
            }
        }
    }

    // ---- the end --------------------------------------------------------------------------

    /** Before the app quits: changes sent, playback stopped, the layout kept. */
    fun quit() {
        log.add("quitting")
        sendChanges("quitting")
        layout.save()
        release()
    }

    fun release() {
        runCatching { live.stop() }
        runCatching { vod.stop() }
        multi?.let { leaveMultiView(this) }
        runCatching { engine.release() }
    }

    companion object {
        const val ALL = "@all"
        const val SPORTS = "@sports"
        private const val VOD_MARKS = "vodgroup"
        /** The pages that play a chosen result in their own small picture. */
        val PREVIEWS = setOf(Page.Adult, Page.Search, Page.Sports)
        private val json = Json { ignoreUnknownKeys = true }
        const val FAVOURITES = "@favourites"
        const val GUIDE_HOURS = 3
        const val FAVOURITE = "favourite"
        const val RECENT = 10
        const val BAR_MS = 3_000L
        const val NUMBER_MS = 1_500L
        private val DIGITS = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
        const val AWAY_MS = 4 * 3_600_000L
        const val PLAYLIST_FILE = "playlist.json"
        /** The settings kept per profile. */
        val PROFILE_SETTINGS = setOf("accent", "showChannelNumbers", "guideKeepDays", "startOnLastChannel", "liveAsGuide",
            "lastPlace", "recentSearches", "startPlace")
    }
}

/** When the followed series are looked at for new episodes: at most every [EVERY_MS], or [gapOverrideMs]. */
class NewEpisodeChecks(private val app: AppState) {
    var gapOverrideMs: Long? = null
    private var last = 0L

    fun check(why: String, everyMs: Long) {
        val now = System.currentTimeMillis()
        if (now - last < (gapOverrideMs ?: everyMs)) return
        last = now
        app.log.add("new episodes: looking, $why")
        app.scope.launch { runCatching { app.library.lookForNewEpisodes() }.onFailure { app.log.add("new episodes: ${it.message}") } }
    }

    companion object {
        const val EVERY_MS = 6 * 3_600_000L
    }
}

/** What is being watched: a film, or a series' episode. */
data class Watch(val item: VodItem, val label: String, val startsAt: Long = 0L, val episode: Episode? = null,
                 val recording: SourceProgramme? = null)

/** Resume, offered for [place], a recording of [play] left part-way. */
data class ResumeOffer(val place: Library.Place, val play: SourceProgramme)

/** The channels played through now ([now]: chosen on a page), and where each grid was scrolled to, by key. */
class PlaySet {
    data class InSet(val page: Page, val channels: List<SourceChannel>)

    var now: InSet? by mutableStateOf(null)
    private val places = ConcurrentHashMap<String, GridPlace>()

    fun keepPlace(key: String, place: GridPlace) { places[key] = place }
    fun placeOf(key: String): GridPlace? = places[key]
}

/** The remembered scroll places of the lists and grids. */
class Places {
    private val lists = HashMap<String, LazyListState>()
    private val grids = HashMap<String, LazyGridState>()
    fun list(key: String): LazyListState = lists.getOrPut(key) { LazyListState() }
    fun grid(key: String): LazyGridState = grids.getOrPut(key) { LazyGridState() }
}

/** The platform of the app shown now, for what opens outside it. */
internal var shownPlatform: AppPlatform? = null

/** Opens [url] in the browser. */
fun openInBrowser(url: String) {
    runCatching { shownPlatform?.window?.openInBrowser(url) }
}

val SETTINGS_SECTIONS = listOf("Playlists", "Live TV", "Playback", "Language", "Account & sync", "Diagnostics", "About")

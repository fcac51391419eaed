package tv.lorvizo.mac

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.VodRoute
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openTitle
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.delay
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.match.SearchText
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

fun adultHubDrive(dir: File, server: String): Nothing = runBlocking {
    require(ThisMac.Service.isLocal(server)) { "--adulthub runs only against a test server on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-adulthub").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), SourceConfig.Xtream(server, "demo", "demo"), true)
    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
    val failures = Ref.IntRef()
    val clock = Ref.LongRef()
    val check = AdultHubCheck(failures, log)
    val idle = AdultHubIdle(clock, scene)
    val until = System.currentTimeMillis() + 90_000
    while (System.currentTimeMillis() < until && (app.catalog.vodLeft.value > 0 || app.catalog.vod.value.isEmpty() ||
            app.catalog.guide.value.isEmpty() || app.catalog.guideLoading.value)) idle(500)
    app.library.setLimits(adult = true, nineteenToKids = false, sixteenToYoung = false)
    val game = app.sports().let { s -> s.board.games.map { s.channels(it) }.first { it.isNotEmpty() } }
    app.leaveRoutes(check, idle, "Adult", Page.Adult, AdultRouteStart(app, app.hub.channels()))
    app.leaveRoutes(check, idle, "Search", Page.Search, SearchRouteStart(app, app.foundChannels("sports")))
    app.leaveRoutes(check, idle, "Sports", Page.Sports, SportsRouteStart(app, game))
    app.open(Page.Search)
    app.uniformElsewhere(check, idle, AdultHubShot(dir, scene, clock, log))
    println("adulthub: ${if (failures.element == 0) "all ok" else "${failures.element} failed"}")
    runCatching { app.release() }
    exitProcess(if (failures.element == 0) 0 else 1)
}

/**
 * Checks that Back leaves a film or channel for the page it was opened from: Search and Home keep
 * their side menu through details and playback, and Live TV keeps its group and preview.
 */
private suspend fun AppState.uniformElsewhere(
    check: (label: String, ok: Boolean) -> Unit,
    idle: suspend (Long) -> Unit,
    shot: (name: String) -> Unit,
) {

    // Search: a film opened from a result stays on Search through its details and playback, and
    // Back, Back returns to the same search.
    query = "film"
    idle(800)
    // first throws if no shown title is a movie, which ends the whole run rather than failing one
    // check.
    val searchHit = catalog.shownVod().values.flatten().first { it.kind == VodKind.Movie }
    openTitle(searchHit)
    idle(800)
    check(
        "uniform: a film from Search opens on Search, not Movies (page $page)",
        page == Page.Search && routeOf(Page.Search) is VodRoute.Details,
    )
    shot("uniform-mac-search-film-page")
    playTitle(searchHit)
    idle(800)
    check(
        "uniform: playing it keeps the side menu on Search (page $page)",
        page == Page.Search && watching != null,
    )
    backOut(idle)
    back()
    idle(300)
    check(
        "uniform: Back, Back returns to the same search (page $page, query '$query')",
        page == Page.Search && routeOf(Page.Search) == null && query == "film",
    )
    // Clears the query so the search text doesn't carry over into the Home and Live TV steps.
    query = ""

    // Home: a row's channel fills the window on Home, up and down stay in the row, and Back
    // returns to Home with the channel closed.
    open(Page.Home)
    idle(800)
    // Prefer three channels whose names end in " 18"; otherwise any three.
    val homeRow = allChannels().filter { it.name.endsWith(" 18") }.take(3).takeIf { it.size == 3 } ?: allChannels().take(3)
    playInSet(Page.Home, homeRow, homeRow[0])
    idle(500)
    check(
        "uniform: a Home row's channel fills the window, the side menu on Home (page $page, filled $filled)",
        page == Page.Home && filled,
    )
    zap(1)
    idle(400)
    // One step down from homeRow[0] should land on homeRow[1].
    check("uniform: down steps through the Home row (${live.channel?.name})", live.channel?.id == homeRow[1].id)
    // From homeRow[1], two steps up is index -1, which in a row of three wraps to index 2. The
    // check only holds if zapping wraps within the row rather than the whole channel list.
    zap(-2)
    idle(400)
    check("uniform: up wraps within the row (${live.channel?.name})", live.channel?.id == homeRow[2].id)
    backOut(idle)
    check(
        "uniform: Back returns to Home, not Live TV (page $page, filled $filled)",
        page == Page.Home && !filled,
    )
    check(
        "uniform: Back from a Home row closes the channel, as the TV does (playing ${live.channel?.name})",
        live.channel == null,
    )
    // Stops playback even though Back closed the channel, so the film step starts with nothing
    // playing.
    live.stop()
    idle(300)

    // A film from Home: its details open on Home, and Back returns to Home's rows.
    val homeHit = catalog.shownVod().values.flatten().first { it.kind == VodKind.Movie }
    openTitle(homeHit)
    idle(800)
    check(
        "uniform: a film from Home opens on Home, not Movies (page $page)",
        page == Page.Home && routeOf(Page.Home) is VodRoute.Details,
    )
    shot("uniform-mac-home-film-page")
    back()
    idle(300)
    check(
        "uniform: Back returns to Home's rows (page $page)",
        page == Page.Home && routeOf(Page.Home) == null,
    )

    // A reminder's Watch now plays where you are, the side menu staying on Home.
    watchReminded(homeRow[0])
    idle(400)
    check(
        "uniform: a reminder's Watch now plays where you are, the side menu on Home (page $page)",
        page == Page.Home && filled,
    )
    backOut(idle)
    live.stop()
    idle(300)

    // Live TV: up and down stay in the group, and Back from the window returns to the preview.
    open(Page.LiveTv)
    idle(800)
    // With fewer than two channels in the current group, the check that up and down stay in it fails.
    val liveGroup = channelsIn(groupId).take(3)
    play(liveGroup[0])
    idle(400)
    zap(1)
    idle(400)
    check(
        "uniform: Live TV's up and down stay in its group (${live.channel?.name})",
        live.channel != null && live.channel?.id == liveGroup.getOrNull(1)?.id && page == Page.LiveTv,
    )
    fill()
    idle(300)
    backOut(idle)
    check(
        "uniform: Back from the window is Live TV with its preview (page $page, filled $filled)",
        page == Page.LiveTv && !filled && live.channel != null,
    )
    live.stop()
    idle(300)
}

/**
 * Presses Back, and once more if playback is still active, so the page under the player is
 * showing afterwards.
 */
suspend fun AppState.backOut(idle: suspend (Long) -> Unit) {
    back()
    idle(300)
    // A second Back only when playback is still active, so a single Back that already left the
    // player doesn't go back past the page under it.
    if (!watchingActive) return
    back()
    idle(400)
}

/**
 * Checks every way of leaving the filled window or full screen on [page]: Esc, Back, the back
 * arrow and a double click must each land on [page] with its preview playing, while a PIN question
 * keeps the window up. [start] brings up the page's preview.
 */
private suspend fun AppState.leaveRoutes(
    check: (label: String, ok: Boolean) -> Unit,
    idle: suspend (Long) -> Unit,
    label: String,
    page: Page,
    start: suspend () -> Unit,
) {
    // Each route is checked from the filled window and from full screen.
    for (full in listOf(false, true)) {
        val shape = if (full) "full screen" else "the window"

        // Esc hides the bar first, then lands on the page.
        leaveFilled(idle, start, check, label, page, full)
        // The controls are shown so the first Esc has a bar to hide, leaving the Bare layer.
        showWatchingLayer(Watching.Showing.Controls)
        leaveKey(Key.Escape)
        idle(300)
        check(
            "$label, $shape: Esc with the bar up hides the bar first (${leaveAt()}, layer $watchingLayer)",
            filled && this.page == page && watchingLayer == Watching.Showing.Bare,
        )
        leaveKey(Key.Escape)
        idle(400)
        // leaveLanded also needs a channel playing in the small preview, not just the right page.
        check("$label, $shape: the next Esc lands on $page with its preview (${leaveAt()})", leaveLanded(page))

        // Back, pressed again while playback is still active.
        leaveFilled(idle, start, check, label, page, full)
        back()
        idle(300)
        if (watchingActive) {
            back()
            idle(400)
        }
        check("$label, $shape: Back lands on $page with its preview (${leaveAt()})", leaveLanded(page))

        // The back arrow leaves in one click, with the controls or the channel's banner showing.
        leaveFilled(idle, start, check, label, page, full)
        showWatchingLayer(Watching.Showing.Controls)
        leaveFromPicture()
        idle(400)
        check("$label, $shape: the back arrow leaves in one click (${leaveAt()})", leaveLanded(page))
        leaveFilled(idle, start, check, label, page, full)
        showWatchingLayer(Watching.Showing.Announce)
        leaveFromPicture()
        idle(400)
        check("$label, $shape: and with the channel's banner showing (${leaveAt()})", leaveLanded(page))

        // So does a double click on the picture.
        leaveFilled(idle, start, check, label, page, full)
        showWatchingLayer(Watching.Showing.Controls)
        doubleClickPicture()
        idle(400)
        check("$label, $shape: a double click on the picture leaves in one go (${leaveAt()})", leaveLanded(page))

        // With a PIN question up, neither the arrow nor a double click leaves the window.
        leaveFilled(idle, start, check, label, page, full)
        showWatchingLayer(Watching.Showing.Controls)
        // The answer lambda returns null. The question only needs to be up while the arrow and
        // double click are tried.
        askPin = AppState.PinAsk("Made-up question") { null }
        // moved is only shown in the label. The check rests on the window, the page and the
        // question still being up.
        val moved = leaveFromPicture()
        check(
            "$label, $shape: with a question up the arrow leaves nothing behind it (${leaveAt()}, moved $moved)",
            filled && this.page == page && askPin != null,
        )
        doubleClickPicture()
        idle(200)
        check("$label, $shape: nor does a double click (${leaveAt()})", filled && this.page == page && askPin != null)
        askPin = null
    }

    // A double click in the small preview fills the window.
    fullScreen = false
    filled = false
    leaveSet(null)
    live.stop()
    idle(200)
    start()
    idle(700)
    check("$label: the preview is small before (${leaveAt()})", this.page == page && !filled && showsResultsPreview)
    doubleClickPicture()
    idle(300)
    check("$label: a double click in the small preview fills the window (${leaveAt()})", this.page == page && filled)
    back()
    idle(300)
    if (watchingActive) {
        back()
        idle(400)
    }
    live.stop()
    idle(300)
}

/** Restarts the preview on [page] through [start] and fills the window with it, in full screen if [full]. */
private suspend fun AppState.leaveFilled(
    idle: suspend (Long) -> Unit,
    start: suspend () -> Unit,
    check: (label: String, ok: Boolean) -> Unit,
    label: String,
    page: Page,
    full: Boolean = false,
) {
    // Full screen and filled are cleared and the channel stopped before start, so each route
    // begins from the small preview. Full screen is only toggled after filling.
    fullScreen = false
    filled = false
    leaveSet(null)
    live.stop()
    idle(200)
    start()
    idle(700)
    fill()
    idle(900)
    if (full) {
        toggleFullScreen()
        idle(300)
    }
    check(
        "$label: starts ${if (full) "full screen" else "filling the window"} on $page (${leaveAt()})",
        this.page == page && filled && fullScreen == full,
    )
}

/** On [page] with a small preview, neither filled nor full screen, and a channel playing. */
private fun AppState.leaveLanded(page: Page): Boolean =
    this.page == page && !filled && !fullScreen && live.channel != null && showsResultsPreview

/**
 * The state summary goes into every label, so a failed check shows where it ended up.
 */
private fun AppState.leaveAt(): String =
    "page ${this.page}, filled $filled, full $fullScreen, playing ${live.channel?.name}, preview $showsResultsPreview"

/** Sends a key down and up; returns whether the key down was handled. */
private fun AppState.leaveKey(k: Key): Boolean {
    val down = onKey(KeyEvent(k, KeyEventType.KeyDown))
    // The key up is always sent so the key isn't left held for the next press. Only the key down's
    // result is returned.
    onKey(KeyEvent(k, KeyEventType.KeyUp))
    return down
}

private fun note(log: EventLog, s: String) {
    log.add("adulthub: $s")
    println("adulthub: $s")
}

/**
 * A failure only counts and logs; the run carries on.
 */
private fun check(failures: Ref.IntRef, log: EventLog, what: String, ok: Boolean) {
    if (!ok) failures.element++
    note(log, if (ok) "ok   $what" else "FAIL $what")
}

/** One frame step: settle the snapshot notifier and advance the scene clock. */
private fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
    // Flush pending state writes first so this frame composes them.
    Snapshot.sendApplyNotifications()
    clock.element += 100
    // The clock counts milliseconds but render takes nanoseconds, so the first frame renders at
    // 100 ms as 100_000_000.
    scene.render(clock.element * 1_000_000)
}

/** Advance real time by [ms], stepping the scene every 100 ms. */
private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
    // The wait is real time, while the scene clock moves 100 ms per loop; a zero or negative ms
    // renders no frame.
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        frame(clock, scene)
        delay(100)
    }
}

private suspend fun backOut(a: AppState, clock: Ref.LongRef, scene: ImageComposeScene) =
    a.backOut { idle(clock, scene, it) }

private fun ImageComposeScene.shot(dir: File, clock: Ref.LongRef, log: EventLog, name: String) {
    // Four settling frames before capture, so recent state changes show in the picture.
    repeat(4) { frame(clock, this); Thread.sleep(60) }
    val f = File(dir, "$name.png")
    // Renders again at the same clock time; encoding failure throws here.
    f.writeBytes(render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    note(log, "picture $name.png")
}

// ── small model queries ───────────────────

private fun AppState.liveNames(): List<String> = lineup("@all").channels.map { it.name }

private fun AppState.liveGroups(): List<String> =
    groupEntries().filter { it.kind == LineupEntry.Kind.Group }.map { it.title }

private fun AppState.categories(kind: VodKind): List<String> =
    catalog.categoriesOf(kind).map { it.title }

/** The global search's reach: its hits across live channels and shown VOD in one unranked list. */
private fun AppState.globalFound(q: String): List<String> {
    val f = SearchText.fold(q)
    val live = allChannels().filter { SearchText.matches(it.name, f) }.map { it.name }
    val vod = catalog.shownVod().values.flatten()
        .filter { SearchText.matches(it.title, f) }.map { it.title }
    // A title found in both live and VOD appears twice.
    return live + vod
}

@Composable
private fun App(a: AppState) = tv.lorvizo.screens.ui.App(a) { }

private fun List<String>.show(): String = joinToString(", ")

private val AppState.HubTitles.summary: String get() = "$heading: ${titles.size}"

// Only the first mark changes; the others keep their values.
private val LineupSync.Marks.markedOn: LineupSync.Marks get() = copy(true)
private val LineupSync.Marks.markedOff: LineupSync.Marks get() = copy(false)

/**
 * failures is a shared Ref box, so every holder sees changes made through it.
 */
internal class AdultHubCheck(
    private val failures: Ref.IntRef,
    private val log: EventLog,
) : Function2<String, Boolean, Unit> {
    override fun invoke(label: String, ok: Boolean) = check(failures, log, label, ok)
}

/**
 * clock is a shared Ref box, so its value carries across calls and holders.
 */
internal class AdultHubIdle(
    private val clock: Ref.LongRef,
    private val scene: ImageComposeScene,
) : suspend (Long) -> Unit {
    override suspend fun invoke(ms: Long) = idle(clock, scene, ms)
}

/** Reference to the local `shot` function, bound to its directory, scene, clock and log. */
internal class AdultHubShot(
    private val dir: File,
    private val scene: ImageComposeScene,
    private val clock: Ref.LongRef,
    private val log: EventLog,
) : (String) -> Unit {
    /**
     * Forwards the single String (arity 1) to the shot function, together with the bound
     * directory, scene, clock and log.
     */
    override fun invoke(name: String) {
        scene.shot(dir, clock, log, name)
    }
}

/** Plays the current adult hub set on the Adult page, starting at its first entry. */
internal class AdultRouteStart(
    private val appState: AppState,
    private val hubSetNow: List<Pair<PlaylistEntry, SourceChannel>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Index 0 starts at the first entry. The list reference is fixed at construction, so
        // reassigning the caller's variable has no effect here.
        appState.playFromResults(
            Page.Adult,
            hubSetNow,
            /* index = */
            0,
        )
    }
}

/** Plays the sports results on the Search page, starting at the first entry. */
internal class SearchRouteStart(
    private val appState: AppState,
    private val sports: List<Pair<PlaylistEntry, SourceChannel>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Index 0 starts at the first entry. The list reference is fixed at construction, so
        // reassigning the caller's variable has no effect here.
        appState.playFromResults(
            Page.Search,
            sports,
            /* index = */
            0,
        )
    }
}

/** Plays the first channel of the set on the Sports page. */
internal class SportsRouteStart(
    private val appState: AppState,
    private val set: List<SourceChannel>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // set must be non-empty, because set[0] throws IndexOutOfBoundsException on an empty list.
        appState.playInSet(Page.Sports, set, set[0])
    }
}

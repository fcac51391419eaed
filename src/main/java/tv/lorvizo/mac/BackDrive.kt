/*
 * Runs a headless end-to-end check of the back button against a server on this Mac. It builds an
 * AppState, renders App into an off-screen ImageComposeScene, and walks rows, grid, a title page
 * and the player, then steps back and checks each stop. Rendering is driven by hand: every frame
 * flushes snapshot changes and advances a private clock, so each navigation step is followed by
 * idle before its result is read. Results go to stdout and the event log, and PNG shots and the
 * merged log land in dir. The process exits with 1 if any check failed, otherwise 0.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.Step
import tv.lorvizo.screens.ui.VodRoute
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openTitle
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/**
 * --back drives one thing: the back button as a person expects it to work.
 */
fun backDrive(server: String, dir: File): Nothing = runBlocking {
    // A non-local server fails here with IllegalArgumentException, before any directory, scope or
    // scene exists.
    require(ThisMac.Service.isLocal(server)) { "--back takes only a server on this Mac" }
    dir.mkdirs()
    // The temporary home holds both the Local store and the logs, and the finally block deletes
    // it, so every run starts with empty local data.
    val home = Files.createTempDirectory("hq-back").toFile()
    val log = EventLog(File(home, "Logs"))
    var failures = 0
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), SourceConfig.Xtream(server, "demo", "demo"), true)
    val scene = ImageComposeScene(1440, 880, Density(1f), content = { App(a) {} })
    // The clock counts milliseconds, and frame passes it to render as nanoseconds: after three
    // frames it is 300, rendered at 300_000_000.
    var clock = 0L

    fun note(what: String) { log.add("back: $what"); println("back: $what") }
    fun check(what: String, ok: Boolean) { if (!ok) failures++; note("${if (ok) "ok  " else "FAIL"} $what") }
    fun frame() {
        Snapshot.sendApplyNotifications()
        clock += 100
        scene.render(clock * 1_000_000)
    }
    // Each loop renders one frame and then suspends for 100 ms of real time, so idle(800) gives
    // about eight frames while loading on Dispatchers.Default keeps running.
    suspend fun idle(ms: Long) { val until = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < until) { frame(); delay(100) } }
    fun shot(name: String) {
        // Four settling frames with short sleeps come before the captured render, so the picture
        // shows the settled layout.
        repeat(4) { frame(); Thread.sleep(60) }
        val data = scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
        File(dir, "$name.png").writeBytes(data.bytes); note("picture $name.png")
    }
    fun where(): String {
        val route = a.routeOf(a.page)
        // The result reads like "Movies › grid <title> › playing", built from the current page,
        // its route and whether something is playing.
        val stack = route?.let { " › " + when (it) { is VodRoute.Category -> "grid ${it.title}"; is VodRoute.Details -> "page ${it.item.title}" } }.orEmpty()
        return "${a.page}$stack" + if (a.watching != null) " › playing" else ""
    }

    try {
        a.askingTerms = false
        val ready = System.currentTimeMillis() + 120_000
        // The loop waits until every category has an entry in vod. After 120 seconds it stops
        // waiting and the run continues with whatever has loaded.
        while (a.catalog.vodCategories.value.isEmpty() || a.catalog.vod.value.size < a.catalog.vodCategories.value.size) {
            if (System.currentTimeMillis() >= ready) break
            idle(500)
        }
        note("loaded: ${a.catalog.vodCategories.value.size} categories")

        // --- rows: open the page, scroll, go into a category, return ---------------
        open(a, Page.Movies)
        idle(1500)
        val rows = a.places.list("rows:${Page.Movies}")
        rows.scrollToItem(6)
        idle(800)
        // The first visible row is recorded by key rather than by index, so the later check
        // compares the same row.
        val rowsAt = rows.layoutInfo.visibleItemsInfo.firstOrNull()?.key
        // This needs at least six movie groups and at least 41 titles in that group, or the
        // indexing throws.
        val group = a.catalog.groups(VodKind.Movie)[5]
        a.go(Step(Page.Movies, VodRoute.Category(group.id, group.title)))
        idle(1000)

        // --- grid: down in, scroll, open a title, play -----------------------------
        val gridKey = a.stepKey(Step(Page.Movies, VodRoute.Category(group.id, group.title)))
        val state = a.places.grid(gridKey)
        state.scrollToItem(36)
        idle(800)
        // gridAt is read back after scrolling rather than assumed to be 36, because the grid may
        // settle at a different first index.
        val gridAt = a.places.grid(gridKey).firstVisibleItemIndex
        val film = a.catalog.vod.value[group.id]!![40]
        openTitle(a, film)
        idle(800)
        note("went: rows at $rowsAt, grid at $gridAt, now ${where()}")

        a.playTitle(film)
        idle(2500)
        note("playing: ${where()}")

        // --- back out of the player: the page, still watchable ----------------------
        a.backOut(::idle)
        idle(500)
        check("Back from the player: ${where()}", a.watching == null && a.routeOf(Page.Movies) == VodRoute.Details(film))

        // --- back again: the grid, at the same scroll ------------------------------
        a.back()
        idle(800)
        check("Back from the page: ${where()}, grid at ${a.places.grid(gridKey).firstVisibleItemIndex}",
            a.routeOf(Page.Movies) is VodRoute.Category && a.places.grid(gridKey).firstVisibleItemIndex == gridAt)
        shot("back-to-grid")

        // --- back again: the rows, scrolled as they were ----------------------------
        a.back()
        idle(800)
        check("Back from the grid: ${where()}, the row in view ${rows.layoutInfo.visibleItemsInfo.firstOrNull()?.key} (was $rowsAt)",
            a.page == Page.Movies && a.routeOf(Page.Movies) == null && rows.layoutInfo.visibleItemsInfo.firstOrNull()?.key == rowsAt)
        shot("back-to-rows")

        // --- and that is the end of it ----------------------------------------------
        check(ok = !a.nav.canGoBack, what = "nothing further back: ${a.back()}")

        // --- the door keeps its place: a title opened elsewhere goes back THERE -----
        open(a, Page.Home)
        idle(800)
        openTitle(a, film)
        idle(800)
        a.back()
        idle(800)
        check("a title from Home goes back to Home: ${where()}", a.page == Page.Home)

        open(a, Page.Search)
        a.query = "Lanterns"
        idle(1500)
        openTitle(a, film)
        idle(800)
        a.back()
        idle(800)
        check("a title from Search goes back to Search, its query kept: ${where()} \"${a.query}\"",
            a.page == Page.Search && a.query == "Lanterns")

        // --- the sidebar is a door: it closes, and opens where it is aimed ----------
        open(a, Page.Movies)
        open(a, Page.Movies)
        idle(500)
        val g = a.catalog.groups(VodKind.Movie)
        a.go(Step(Page.Movies, VodRoute.Category(g[1].id, g[1].title)))
        a.go(Step(Page.Movies, VodRoute.Category(g[2].id, g[2].title)))
        a.go(Step(Page.Movies, VodRoute.Category(g[3].id, g[3].title)))
        // After three categories have been pushed, a single back is expected to clear the Movies
        // route entirely.
        a.back()
        idle(500)
        check("three groups from the list, then Back: ${where()}", a.routeOf(Page.Movies) == null)

        // one group deep into Movies, then through the sidebar to Series on purpose:
        a.go(Step(Page.Movies, VodRoute.Category(g[1].id, g[1].title)))
        open(a, Page.Series)
        idle(500)
        check("the sidebar starts again: nothing back from ${where()}", !a.nav.canGoBack)

        // ...and Movies comes back the way it was left, not to its top
        open(a, Page.Movies)
        idle(500)
        check("Movies as it was left: ${where()}", a.routeOf(Page.Movies) is VodRoute.Category)

        note("failures: $failures")
    } finally {
        scene.close()
        runCatching { a.release() }
        File(dir, "mac-events.txt").writeText(File(home, "Logs").listFiles().orEmpty().sortedBy { it.name }.joinToString("") { it.readText() })
        home.deleteRecursively()
    }
    // exitProcess runs only after runBlocking's body completes, which gives the function its
    // Nothing type.
    exitProcess(if (failures == 0) 0 else 1)
}

/**
 * This overload takes the same two arguments in the other order and delegates to backDrive(server,
 * dir).
 */
fun backDrive(dir: File, server: String): Nothing =
    backDrive(server, dir)

package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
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
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.lineup.HubSearch
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.nav.GridPlace
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/** Runs the hub-paging drive for [portal] in [dir]; it never returns normally. */
fun hubPagingDrive(dir: File, portal: String): Nothing = hubPagingDrive(portal, dir)

/**
 * Drives the adult hub against a portal on this Mac: a category that spans
 * several pages, a collapsed group, search past page one and inside series,
 * and the grid place kept across tabs and Back. Pictures go to [dir]; the
 * process exits with 1 if any check failed.
 */
fun hubPagingDrive(portal: String, dir: File): Nothing = runBlocking {
    require(ThisMac.Service.isLocal(portal)) { "--hubpaging takes only a portal on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-hubpaging").toFile()
    val log = EventLog(File(home, "Logs"))
    var failures = 0
    // The SupervisorJob keeps one failing child from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var clock = 0L
    fun verify(what: String, ok: Boolean) {
        if (!ok) failures++
        println("hubpaging: ${if (ok) "ok  " else "FAIL"} $what")
    }
    /** Advances the clock by one frame and renders it. */
    fun frame(scene: ImageComposeScene) {
        // Pushes state written from background coroutines into the snapshot, so the next render
        // sees it.
        Snapshot.sendApplyNotifications()
        clock += 100
        // The clock counts milliseconds and render takes nanoseconds; one frame moves it by 100
        // ms, which is 100_000_000 ns.
        scene.render(clock * 1_000_000)
    }
    suspend fun idle(scene: ImageComposeScene, ms: Long) {
        val until = System.currentTimeMillis() + ms
        // Waits on the wall clock with a real delay so network and coroutine work can progress;
        // roughly one frame is rendered every 100 ms of waiting.
        while (System.currentTimeMillis() < until) { frame(scene); delay(100) }
    }
    fun scroll(scene: ImageComposeScene, dy: Float) {
        val at = Offset(700f, 420f)
        clock += 16
        // The Move comes first so the pointer sits over the grid when the Scroll arrives; the
        // point lies inside the 1440 by 880 scene.
        scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock)
        scene.sendPointerEvent(PointerEventType.Scroll, at, Offset(0f, -dy), clock)
    }
    /** The Movie shelf that holds a whole category. */
    fun shelf(app: AppState) = app.hubTitles(VodKind.Movie).first { it.wholeCategory }
    fun shot(scene: ImageComposeScene, name: String) {
        // Two frames first, so the latest changes are composed before the picture is taken.
        repeat(2) { frame(scene) }
        File(dir, "$name.png").writeBytes(
            scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes,
        )
        println("hubpaging: picture $name.png")
    }

    /** A fresh app on the given portal. */
    fun newApp(root: File): AppState = AppState(
        platform = MacPlatform, scope = scope, log = log, engine = VlcPlayer(),
        local = Local(root),
        source = SourceConfig.Stalker(PortalConfig(portal.trimEnd('/'), FAKE_PORTAL_MAC, FAKE_PORTAL_SERIAL)),
        dev = true,
    )
    // With a density of 1, dp equal pixels, so the picture is exactly 1440 by 880.
    fun newScene(app: AppState) = ImageComposeScene(1440, 880, Density(1f)) { App(app) { } }

    // ---- 1. the adult category spans several pages.
    val app1 = newApp(home)
    val scene1 = newScene(app1)
    try {
        var ready = System.currentTimeMillis() + 60_000
        // Waits up to 60 s for a ready, non-empty catalog; a timeout is not a failure here, and
        // the checks below fail instead.
        while (System.currentTimeMillis() < ready && !(app1.catalog.state.value is Catalog.State.Ready && app1.catalog.vod.value.isNotEmpty())) idle(scene1, 500)
        idle(scene1, 2000)
        app1.library.setLimits(adult = true, nineteenToKids = false, sixteenToYoung = false)

        idle(scene1, 1000)
        open(app1, Page.Adult); app1.hubTab(1); idle(scene1, 3000)

        val whole = shelf(app1).total
        // Needs more than 28 titles in the category and fewer than that loaded, so some pages are
        // still left to load.
        verify("the adult category is several pages long (${shelf(app1).titles.size} of $whole)", whole > 28 && shelf(app1).titles.size < whole)
        val first = shelf(app1).titles.size
        val heading = shelf(app1).heading

        // ---- 2. a collapsed group loads nothing.
        app1.prefs.adultHubShut = AdultHub.toggled(app1.prefs.adultHubShut, heading)
        idle(scene1, 800)
        repeat(10) { scroll(scene1, -400f); idle(scene1, 150) }
        // Scrolling while the group is shut must leave the loaded count unchanged.
        verify("a collapsed group loads nothing (${shelf(app1).titles.size}, was $first)", shelf(app1).titles.size == first)
        app1.prefs.adultHubShut = AdultHub.toggled(app1.prefs.adultHubShut, heading) // open it again
        idle(scene1, 800)

        // ---- 3. scrolling to the bottom loads the rest of the category.
        var scrolls = 0; var reached = false
        // At most 40 scrolls, stopping as soon as the shelf reaches the category total.
        while (scrolls < 40 && !reached) {
            scroll(scene1, -600f); idle(scene1, 300); scrolls++
            if (shelf(app1).titles.size >= whole) reached = true
        }
        verify("scrolling loads the rest (${shelf(app1).titles.size} of $whole)", shelf(app1).titles.size == whole)

        // no title appears twice on the shelf
        val ids = shelf(app1).titles.map { it.id }
        verify("no title twice", ids.distinct().size == shelf(app1).titles.size)

        // ---- 4. search finds a title past page 1.
        // A fresh app, so nothing is already loaded.
        val app2 = newApp(Files.createTempDirectory("hq-hubpaging2").toFile())
        val scene2 = newScene(app2)
        ready = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < ready && !(app2.catalog.state.value is Catalog.State.Ready && app2.catalog.vod.value.isNotEmpty())) idle(scene2, 500)
        app2.library.setLimits(adult = true, nineteenToKids = false, sixteenToYoung = false)
        open(app2, Page.Adult)

        idle(scene2, 3000)
        // Checked before searching, so a hit cannot come from pages loaded already.
        verify("fresh: the title is not loaded yet", app2.hubTitles(VodKind.Movie).flatMap { it.titles }.none { it.title == "After Hours 57" })
        app2.setHubQuery("hours 57")
        idle(scene2, 15_000)

        var answer = app2.hubTitlesFound(VodKind.Movie).map { it.second.title }
        verify("search finds a title past page one ($answer)", answer == listOf("After Hours 57"))

        app2.setHubQuery("paper one"); idle(scene2, 1000)
        // Taken one second after the query, before episode fetches finish; it is only printed.
        val seen = app2.hubTitlesFound(VodKind.Series).size
        idle(scene2, 15_000)

        val series = app2.hubTitlesFound(VodKind.Series)
        verify("search looks inside series (${seen} at once, ${series.size} after)",
            series.isNotEmpty() && series.all { app2.hubEpisodeHits(it.first, it.second).isNotEmpty() })
        // each hit names the episode it found, not just the series holding it
        verify("each hit names its episode (${series.firstOrNull()?.let { app2.hubEpisodeHits(it.first, it.second).map { h -> h.episode.title } }})",
            series.all { app2.hubEpisodeHits(it.first, it.second).all { h -> h.episode.title.contains("Paper", true) } })
        // every episode fetch has finished
        verify("episodes all fetched (${app2.hubEpisodesDone} of ${app2.hubEpisodesTotal})",
            app2.hubEpisodesDone == app2.hubEpisodesTotal && app2.hubEpisodesTotal > 0)
        // the pills count the matches per kind
        val counts = app2.hubCounts()
        verify("pills: only series has matches ($counts)",
            counts[HubSearch.Kind.Series]!! > 0 && counts[HubSearch.Kind.Films] == 0)

        // picture of the episode search
        // Rendered with no extra frames, unlike shot.
        File(dir, "episode-search.png").writeBytes(scene2.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        app2.setHubQuery("")

        // ---- 5. a third app: the shelf grows while scrolling.
        val app3 = newApp(Files.createTempDirectory("hq-hubpaging3").toFile())
        val scene3 = newScene(app3)
        ready = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < ready && !(app3.catalog.state.value is Catalog.State.Ready && app3.catalog.vod.value.isNotEmpty())) idle(scene3, 500)
        idle(scene3, 2000)
        app3.library.setLimits(adult = true, nineteenToKids = false, sixteenToYoung = false)

        idle(scene3, 1000)
        open(app3, Page.Adult); app3.hubTab(1); idle(scene3, 3000)
        // wait up to 40 s for the shelf that holds a whole category
        val deadline3 = System.currentTimeMillis() + 40_000
        // If no whole-category shelf ever appears, shelf() below throws and the catch counts one
        // failure.
        while (System.currentTimeMillis() < deadline3 && app3.hubTitles(VodKind.Movie).none { it.wholeCategory }) idle(scene3, 500)
        val grows = shelf(app3).total
        app3.hubTab(0); idle(scene3, 500)
        app3.hubTab(1); idle(scene3, 1000)
        // picture of the hub's first screen, and which shelves it has
        shot(scene3, "hub-start")
        println("hubpaging: rows ${app3.hubTitles(VodKind.Movie).map { it.heading to it.titles.size }}")

        scrolls = 0; var grewAt = 0
        while (scrolls < 60) {
            scroll(scene3, -700f); idle(scene3, 250); scrolls++
            grewAt = maxOf(grewAt, shelf(app3).titles.size)
            // Stops at 70 titles, whether or not the category holds more.
            if (shelf(app3).titles.size >= 70) break
        }
        verify("scrolled several pages down (${shelf(app3).titles.size} of $grows)", shelf(app3).titles.size >= 70)

        // ---- 6. Back returns to the exact place.
        // store a place, switch tabs away and back, and expect it restored
        val key = "hub:titles:Movie"
        // Index 5 with offset 20 is the place the checks below expect back.
        app3.playSet.keepPlace(key, GridPlace("", 5, 20))
        app3.hubTab(0); idle(scene3, 800); app3.hubTab(1); idle(scene3, 1500)
        val placed = app3.playSet.placeOf(key)
        verify("the page comes back where it was (5/20, now $placed)", placed?.index == 5 && placed.offset == 20)
        shot(scene3, "loading-more")

        val atOpen = shelf(app3).titles.size
        // Picks the title 20 from the end, or the first one when the shelf holds fewer than 20.
        val opened = shelf(app3).titles[(shelf(app3).titles.size - 20).coerceAtLeast(0)]
        app3.openHubTitle(shelf(app3).entry, opened); idle(scene3, 1500)

        shot(scene3, "title-open")
        app3.back(); idle(scene3, 1500)

        val after = app3.playSet.placeOf(key)
        shot(scene3, "back-same-place")
        verify("Back from a title: same place (now $after)", after?.index == 5 && after.offset == 20)
        // pages loaded before opening a title are still loaded
        verify("Back: the pages loaded stay loaded (${shelf(app3).titles.size} vs $atOpen)", shelf(app3).titles.size >= atOpen)
        app3.hubTab(2); idle(scene3, 500)
        app3.openHubTitle(shelf(app3).entry, opened)
        // another tab does not share the Movie tab's place
        verify("another tab has its own place (${app3.playSet.placeOf("hub:titles:Series")})",
            app3.playSet.placeOf("hub:titles:Series")?.index != 5)
    } catch (e: Throwable) {
        // Any exception, such as first() or !! finding nothing, counts as one failure and skips
        // every check after it.
        failures++; println("hubpaging: FAIL $e")
    }
    println("hubpaging: ${if (failures == 0) "all ok" else "$failures failed"}")
    // Exits with 1 on any failure, which also ends the coroutines still running in scope.
    exitProcess(if (failures == 0) 0 else 1)
}

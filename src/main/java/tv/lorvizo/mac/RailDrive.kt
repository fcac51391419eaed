package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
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
import tv.lorvizo.source.VodKind

fun railDrive(dir: File, api: String, email: String) {
    // Blocks the calling thread until the whole drive finishes.
    railDrive(api, dir, email)
}

/**
 * `--rail <service-url> <capture-dir> <email>`: signs an account in against a service on this Mac, walks the
 * desktop app through choosing one playlist, all playlists and the Search page's playlist chooser, and writes
 * a PNG of each step plus the collected event log into [dir].
 */
fun railDrive(api: String, dir: File, email: String): Unit = runBlocking {
    if (!ThisMac.Service.isLocal(api))
        throw IllegalArgumentException("--rail runs only against a service on this Mac")
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-rail").toFile()
    val log = EventLog(File(home, "Logs"))
    val phone = Phone(api).apply { signIn(email) }
    // Kept so a failure inside the walk can still sign the account out and release the app.
    var app: AppState? = null
    try {
        val a = AppState(
            MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default),
            log, VlcPlayer(), Local(home), null, true, api).also { app = it }
        val scene = ImageComposeScene(1440, 880,
            Density(1f), content = { App(a) {} })
        var clock = 0L

        // Advances the scene's clock by 100 ms and renders a frame at that time.
        fun frame() {
            // Pushes state changes made outside composition, as the walk's direct writes to the
            // app state are, to the scene before it renders.
            Snapshot.sendApplyNotifications()
            clock += 100
            // The scene takes nanoseconds, so a clock of 300 ms renders at 300_000_000.
            scene.render(clock * 1_000_000)
        }

        // Keeps rendering frames for the given wall-clock time.
        suspend fun idle(ms: Long) {
            val until = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < until) {
                frame()
                delay(100)
            }
        }

        fun shot(name: String) {
            // Several frames with short pauses let recomposition and work started by the last step
            // settle before the picture is taken.
            repeat(4) {
                frame()
                Thread.sleep(60)
            }
            val file = File(dir, "$name.png")
            // Throws if PNG encoding returns null, which ends the walk through the finally block.
            val data = scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
            file.writeBytes(data.bytes)
            note(log, "picture $name.png")
        }

        // A primary-button click: move, press and release at the same point.
        fun click(x: Number, y: Number) {
            val at = Offset(x.toFloat(), y.toFloat())
            // Moves the clock past the last frame so these events carry a newer time; press and
            // release share one time.
            clock += 16
            scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock)
            scene.sendPointerEvent(
                PointerEventType.Press, at, timeMillis = clock,
                buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            scene.sendPointerEvent(
                PointerEventType.Release, at, timeMillis = clock,
                buttons = PointerButtons(), button = PointerButton.Primary)
            frame()
        }

        // The app's own device sign-in, approved from the phone side; gives up polling after 20 seconds.
        val start = a.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20_000
        // Goes on to signedIn() even if the approval never arrives within the 20 seconds.
        while (!a.account.poll(start) && System.currentTimeMillis() < until) delay(200)
        a.signedIn()
        a.account.sync()
        a.playlistChanged()
        a.doneWhoIsWatching()
        note(log, "signed in; playlists on ${a.playlists.map { it.name }}; ${state(a)}")

        // Wait until every VOD category has loaded, for at most a minute.
        val ready = System.currentTimeMillis() + 60_000
        // Loops while no categories have loaded or fewer VOD lists than categories exist; after a
        // minute the walk continues regardless.
        while ((a.catalog.vodCategories.value.isEmpty() ||
                a.catalog.vod.value.size < a.catalog.vodCategories.value.size) &&
            System.currentTimeMillis() < ready
        ) idle(500)
        a.page = Page.Home; idle(2_000); shot("home-as-synced")

        // One chosen playlist, picked while a Movies category grid is open.
        val other = a.playlists.firstOrNull { it.id != a.current?.id } ?: run { scene.close(); return@runBlocking }
        a.startFrom(Page.Movies, null)
        // Needs at least two Movie groups, otherwise the index throws.
        val genre = a.catalog.groups(VodKind.Movie)[1]
        a.go(Step(Page.Movies, VodRoute.Category(genre.id, genre.title)))
        idle(1_000)
        a.choosePlaylist(other, false)
        idle(3_000)
        note(
            log,
            "chose ${other.name} in the sidebar with ${genre.title}'s grid open: " +
                "${state(a)}; on screen ${a.page} ${a.movieRoute}; Back goes somewhere: ${a.goBack()}",
        )
        shot("movies-single")
        a.page = Page.Home; idle(1_000); shot("home-single")

        // Then all of them.
        a.chooseAllPlaylists()
        idle(1_000)
        note(log, "chose All playlists: ${state(a)}")
        a.page = Page.Movies; idle(1_000); shot("movies-all")
        a.page = Page.Home; idle(1_000); shot("home-all")

        a.account.sync()
        val item = a.store.get(a.account.profileId, "last", "playlist")
        note(log, "synced; the profile's item: ${item?.value}")
        // Each playlist gets at most 30 seconds.
        a.playlists.forEach { e ->
            withTimeoutOrNull(30_000) { a.choosePlaylist(e, false) }
        }

        // The playlist chooser on Search.
        a.open(Page.Search)
        idle(1_000); shot("search-open")
        // Coordinates are in scene pixels and depend on the 1440×880 size at density 1.
        click(962, 68)                   // the chooser pill
        idle(500); shot("search-chooser-list")
        val narrow = a.playlists.last()
        click(962, 210)                  // the second row of the list
        idle(500)
        note(log, "clicked Provider B in the list: search narrowed to ${a.playlists.firstOrNull { it.id == a.searchPlaylist }?.name}; ${state(a)}")

        // If the click did not narrow the search, narrow it directly so the rest of the walk still runs.
        if (a.searchPlaylist != narrow.id) {
            a.searchPlaylist = narrow.id
        }
        a.query = "demo"; idle(2_500); shot("search-demo-in-one")
        a.query = "five"; idle(2_500)
        shot("search-five-nothing-in-one")
        click(820, 520)                  // "Search all playlists"
        note(log, "clicked Search all playlists: narrowed to ${a.searchPlaylist ?: "all playlists"}")
        idle(1_500); shot("search-five-all")

        // Leaving Search and coming back.
        a.searchPlaylist = narrow.id
        a.open(Page.Home); idle(500)
        note(log, "left Search: narrowed to ${a.searchPlaylist ?: "all playlists"}")
        a.open(Page.Search); idle(1_000); shot("search-again")
        scene.close()
    } finally {
        // Each step is wrapped on its own so one failure does not stop the release, the log copy
        // or the temporary home's removal.
        runCatching { app?.account?.signOut() }
        runCatching { app?.release() }
        // Log files are joined in name order; a missing Logs folder gives an empty file.
        val text = (File(home, "Logs").listFiles() ?: emptyArray())
            .sortedBy { it.name }.joinToString("") { it.readText() }
        File(dir, "mac-events.txt").writeText(text)
        home.deleteRecursively()
    }
}

private fun note(log: EventLog, s: String) { log.add("rail: $s"); println("rail: $s") }

private fun state(a: AppState) =
    "showing ${a.current?.name}; all playlists ${a.prefs.allPlaylists}; last single ${a.prefs.chosenPlaylist}; Home mixes ${a.homeMixes}"

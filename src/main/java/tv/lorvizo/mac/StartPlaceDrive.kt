package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.Step
import tv.lorvizo.screens.ui.VodRoute
import tv.lorvizo.screens.ui.addScreen
import tv.lorvizo.screens.ui.leaveMultiView
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.VodKind

/**
 * Drives the app without a window against a service on this Mac: it signs in, chooses the profiles
 * Me and Sam in turn, plays a channel, a movie and a multi-view, closes and reopens the app, and
 * notes at each step what plays and where the app is. The notes are written to `mac-events.txt`
 * in [dir].
 */
fun startPlaceDrive(dir: File, api: String, email: String) = runBlocking {
    // Stops before any folder or sign-in when the service is not on this Mac.
    require(ThisMac.Service.isLocal(api)) {
        "--startplace runs only against a service on this Mac"
    }
    dir.mkdirs()
    // One temporary home serves the whole run, so local state starts empty yet is still there when
    // the app is closed and reopened; it is deleted in the finally block.
    val home = Files.createTempDirectory("hq-startplace").toFile()
    val log = EventLog(File(home, "Logs"))
    val phone = Phone(api).apply { signIn(email) }
    var app: AppState? = null
    // SupervisorJob keeps one failing child from cancelling drive() or the other children.
    var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var scene: ImageComposeScene? = null
    var clock = 0L

    /** Logged and printed — the print is what shows up in the run's own output. */
    fun note(s: String) {
        log.add("startplace: $s")
        println("startplace: $s")
    }

    // Advances the scene's clock by 100 ms and renders a frame at it.
    fun frame() {
        // Changes made to snapshot state outside composition are pushed out first, so the frame
        // drawn next already shows them.
        Snapshot.sendApplyNotifications()
        clock += 100
        // Compose takes frame time in nanoseconds while clock counts milliseconds, so after three
        // frames the scene renders at 300 * 1_000_000 = 300_000_000 ns.
        scene?.render(clock * 1_000_000)
    }

    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        // Each pass draws one frame and moves the scene clock 100 ms, so idle(1500) draws about 15
        // frames and scene time keeps roughly in step with wall time.
        while (System.currentTimeMillis() < until) {
            frame()
            delay(100)
        }
    }

    fun open(): AppState {
        val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api).also { app = it }
        scene = ImageComposeScene(
            width = 1440,
            height = 880,
            density = Density(1f),
            content = { App(a) { } },
        )
        scope.launch { a.drive() }
        return a
    }

    fun quit() {
        app?.quit()
        scene?.close()
        // Cancelling the scope's job stops the drive() loop launched by open().
        scope.coroutineContext[Job]?.cancel()
        // A cancelled job cannot start new coroutines, so a fresh scope is needed before the next
        // open() launches drive().
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    /** What the media side is doing, in the words the log shows. */
    fun AppState.sound(): String {
        // In a multi-view each screen is listed with its own player; otherwise only the live
        // session is listed.
        val screens = multi?.screens?.map { it.session to it.player } ?: listOf(live to player)
        val channels = screens.joinToString { (s, p) ->
            "${s.channel?.name ?: "none"} ${s.status.value::class.simpleName}${if (s.paused.value) " paused" else ""} vlc ${if (p.playing()) "playing" else "quiet"}"
        }
        val title = watching?.let {
            "; title ${it.item.title} ${vod.status.value}${if (vod.paused.value) " paused" else ""} vlc ${if (player.playing()) "playing" else "quiet"}"
        } ?: ""
        return channels + title
    }

    /** Where the app is — page, the route on screen, the group kept, and the channel being watched. */
    fun AppState.where(): String {
        val page = this.page
        val route = routeOf(this.page)?.let { r ->
            when (r) {
                is VodRoute.Category -> "group ${r.title}"
                is VodRoute.Details -> "page of ${r.item.title}"
            }
        } ?: "none"
        return "page $page, route $route, group $groupId, channel ${live.channel?.name ?: "none"}"
    }

    suspend fun AppState.choose(name: String) {
        // Fails with "no profile" when the saved account has no profile of that name.
        val p = checkNotNull(account.saved?.profiles?.firstOrNull { it.name == name }) { "no profile $name" }
        chooseProfile(p, whoAtStart)
        idle(6000)
    }

    suspend fun AppState.playing(timeoutMs: Long = 15_000) {
        val until = System.currentTimeMillis() + timeoutMs
        // On timeout this returns without failing, so the note that follows records the player as
        // quiet.
        while (System.currentTimeMillis() < until && !player.playing()) idle(300)
    }

    try {
        var a = open()

        val start = a.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20000
        // The wait ends after 20 s even if poll never succeeds, and the run goes on to signedIn()
        // either way.
        while (!a.account.poll(start) && System.currentTimeMillis() < until) delay(200)
        a.signedIn()
        idle(3000)
        note("1 signed in: asking ${a.whosWatching}; while asking: ${a.sound()}")

        // 1: the first choice.
        a.choose("Me")
        a.playing()
        note("1 Me chosen: ${a.where()}; ${a.sound()}")

        // 2: asked again from the name, the same profile is chosen.
        a.whosWatching = true
        idle(1500)
        note("2 asked from the name: ${a.sound()}")
        a.choose("Me")
        note("2 Me again carries on: ${a.where()}; ${a.sound()}")

        // 3: a different profile is chosen.
        a.whosWatching = true
        idle(1000)
        note("3 asked again: ${a.sound()}")
        a.choose("Sam")
        a.playing(8000)
        note("3 Sam chosen: ${a.where()}; ${a.sound()}")

        // 4: Sam opens the first movie group.
        val g = a.catalog.groups(VodKind.Movie).first()
        a.open(Page.Movies)
        a.go(Step(Page.Movies, VodRoute.Category(g.id, g.title)))
        idle(3000)
        note("4 Sam in Movies, ${g.title}: kept ${a.prefs.startPlace}")

        // 5: a movie plays, and Sam is asked again.
        val film = a.catalog.vod.value.values.flatten().first { it.kind == VodKind.Movie }
        a.playTitle(film)
        a.playing(20000)
        idle(3000)
        note("5 playing ${film.title}: ${a.sound()}")
        a.whosWatching = true
        idle(1500)
        note("5 asked from the name: ${a.sound()}")
        a.choose("Sam")
        idle(1500)
        note("5 Sam again carries on: ${a.sound()}")
        idle(2000)
        note("5 kept ${a.prefs.startPlace?.let { "${it.screen} ${it.item?.title}" }}")

        // 6: closed and reopened after time away.
        quit()
        a = open()
        a.prefs.lastActive = "1" // pretend the app was last used long ago
        quit()
        a = open()
        idle(4000)
        note("6 opened after time away: asking ${a.whosWatching}; ${a.where()}; ${a.sound()}")
        a.choose("Sam")
        note("6 Sam chosen: ${a.where()}; ${a.sound()}")

        // 7: a multi-view of two live channels.
        val channels = a.channelsIn("@all").filter { it.name != "Demo Two" }
        a.open(Page.LiveTv)
        a.play(channels[0])
        a.playing()
        a.addScreen(channels[1])
        idle(8000)
        note("7 multi-view: ${a.sound()}")
        a.whosWatching = true
        idle(1500)
        note("7 asked from the name: ${a.sound()}")
        a.choose("Sam")
        idle(3000)
        note("7 Sam again carries on: ${a.sound()}")
        a.leaveMultiView()
        idle(3000)
        note("7 kept ${a.prefs.startPlace}")

        // 8: opened again.
        quit()
        a = open()
        idle(8000)
        note("8 opened again: asking ${a.whosWatching}; ${a.where()}; ${a.sound()}")
        a.whosWatching = true
        idle(500)

        // 9: Me is chosen and opens the last series group.
        a.choose("Me")
        a.playing(8000)
        note("9 Me chosen: ${a.where()}; ${a.sound()}")
        val sg = a.catalog.groups(VodKind.Series).last()
        a.open(Page.Series)
        a.go(Step(Page.Series, VodRoute.Category(sg.id, sg.title)))
        idle(3000)
        note("9 Me in Series, ${sg.title}: kept ${a.prefs.startPlace}; channel playing ${a.live.channel?.name ?: "none"}")
        a.account.sync()

        // 10: "Start where I left off" turned off, then opened again.
        a.prefs.startOnLastChannel = false
        quit()
        a = open()
        idle(8000)
        note("10 Start where I left off off, opened again: ${a.where()}; ${a.sound()}")
        a.prefs.startOnLastChannel = true
        a.account.sync()

        note("done: each line above says what played and where the app was")
    } finally {
        // Each teardown step may fail without stopping the next one, so the log is always written
        // out.
        runCatching { app?.account?.signOut() }
        runCatching { app?.release() }
        // As quit() does: the last scene closed and the drive() loop that open() launched stopped.
        runCatching { scene?.close() }
        scope.coroutineContext[Job]?.cancel()
        // Log files are joined in name order, and a missing folder yields an empty mac-events.txt;
        // this runs before home is deleted, which removes the logs.
        File(home, "Logs").listFiles().orEmpty().sortedBy { it.name }
            .joinToString("") { it.readText() }
            .let { File(dir, "mac-events.txt").writeText(it) }
        home.deleteRecursively()
    }
}

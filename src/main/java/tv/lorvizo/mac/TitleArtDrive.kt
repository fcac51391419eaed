/*
 * Drives the Mac app inside an off-screen Compose scene to capture title-page screenshots. It
 * signs a fresh app state in with a device code that a phone client approves, waits for catalog
 * titles and popular lists, then visits Home, a title page, a person page, a second title and Home
 * again, saving a PNG at each stop. The harness below advances a shared LongClock in fixed steps
 * and renders at that time, so the UI runs on synthetic frame time while real time passes in
 * delays. The finally block closes the scene, signs out, releases the app and copies the logs
 * before deleting the temporary home.
 */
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
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openTitle
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

// where the first cast member sits on the title page
private const val CAST_X = 426
/**
 * Scene pixel coordinates for click; at density 1 they equal dp, so changing the cast row's layout
 * means updating them.
 */
private const val CAST_Y = 535

/**
 * Drives the title pages on the real Mac UI against a service on this Mac,
 * saving screenshots and the event log to [dir].
 */
fun titleArtDrive(dir: File, api: String, email: String) = runBlocking {
    // Fails with IllegalArgumentException before any directory is created or any sign-in starts.
    require(ThisMac.Service.isLocal(api)) { "--titleart runs only against a service on this Mac" }
    dir.mkdirs()
    // A fresh temporary home gives Local storage and the event log an empty start; finally deletes
    // it.
    val home = Files.createTempDirectory("hq-titleart").toFile()
    val log = EventLog(File(home, "Logs"))
    val phone = Phone(api).also { it.signIn(email) }
    var app: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
        app = a
        // The scene is stored in shown at once, so finally can close it even if a later step
        // throws.
        val scene = ImageComposeScene(1440, 1000, Density(1f)) { App(a) {} }.also { shown = it }
        val clock = LongClock()
        // sign in, approving the device code from the phone
        val sign = a.account.start().also { phone.approve(it.userCode) }
        // Polls every 200 ms for up to 20 s; if approval never arrives the run carries on, and the
        // next note records whether sign-in took.
        val until = System.currentTimeMillis() + 20_000
        var got = a.account.poll(sign)
        while (!got && System.currentTimeMillis() < until) { delay(200); got = a.account.poll(sign) }
        a.signedIn()
        a.whosWatching = false
        a.account.sync()
        note(log, "signed in: ${a.account.signedIn}")
        // On timeout waitFor only logs a FAILED note, and its result is ignored, so later steps
        // still run.
        waitFor(clock, scene, log, "the playlist's films", 60_000) {
            titles(a).any { it.title.contains("Inception") }
        }
        waitFor(clock, scene, log, "TMDB's popular lists", 30_000) {
            // Waits until exactly two popular lists are present.
            a.ratings.popular.value.size == 2
        }
        open(a, Page.Home)
        idle(clock, scene, 4000)
        // move to the first Popular row
        val popularRowY = 470
        // Hovering at (260, 470) before the idle lets any hover state settle before the shot.
        move(clock, scene, 260, popularRowY)
        idle(clock, scene, 3000)
        shot(dir, scene, clock, log, "mac-01-home-showcase-logo")
        val art = a.ratings.art.value
        note(log, "art known for ${art.entries.count { it.value.logo != null }} titles with a logo")
        // a title page: name → logo → cast → More like this
        val inception = titles(a).first { it.title.contains("Inception") }
        openTitle(a, inception)
        idle(clock, scene, 5000)
        shot(dir, scene, clock, log, "mac-02-title-page-logo-cast-more-like-this")
        // a person page
        click(clock, scene, CAST_X, CAST_Y)
        idle(clock, scene, 3000)
        shot(dir, scene, clock, log, "mac-03-person")
        // a title with a dark logo
        val darkLogo = titles(a).first { it.title.contains("Godfather") }
        openTitle(a, darkLogo)
        idle(clock, scene, 4000)
        shot(dir, scene, clock, log, "mac-04-dark-logo-and-no-more-like-this")
        // watch history → Home's "because you watched"
        a.library.savePlace(inception, 600_000, 600_000, true)
        open(a, Page.Home)
        idle(clock, scene, 6000)
        shot(dir, scene, clock, log, "mac-05-home-because-you-watched")
        note(log, "RESULT done")
    } finally {
        runCatching { shown?.close() }
        runCatching { app?.account?.signOut() }
        runCatching { app?.release() }
        // Log files are joined in name order; a missing directory gives an empty file rather than
        // an error.
        val events = (File(home, "Logs").listFiles() ?: emptyArray()).sortedBy { it.name }.joinToString("") { it.readText() }
        File(dir, "mac-events.txt").writeText(events)
        home.deleteRecursively()
    }
}

private fun note(log: EventLog, s: String) { log.add("titleart: $s"); println("titleart: $s") }

// ── the harness ──
private fun frame(clock: LongClock, scene: ImageComposeScene) {
    // Applying snapshot changes first lets state written by background coroutines show in this
    // frame; render takes nanoseconds, hence the factor of a million.
    Snapshot.sendApplyNotifications()
    clock.now += 100
    scene.render(clock.now * 1_000_000L)
}

private suspend fun idle(clock: LongClock, scene: ImageComposeScene, ms: Long) {
    // Wall time bounds the loop, while each pass adds 100 ms of synthetic time, so both advance at
    // about the same rate.
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) { frame(clock, scene); delay(100) }
}

private suspend fun waitFor(clock: LongClock, scene: ImageComposeScene, log: EventLog, what: String, ms: Long = 30_000, test: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + ms
    // The condition is checked roughly every 200 ms; with ms 30000 that is about 150 checks before
    // giving up.
    while (!test() && System.currentTimeMillis() < until) idle(clock, scene, 200)
    val ok = test()
    if (!ok) note(log, "FAILED waiting for $what")
    return ok
}

private fun shot(dir: File, scene: ImageComposeScene, clock: LongClock, log: EventLog, name: String) {
    // Four extra frames add 400 ms of synthetic time, then the capture renders again at that same
    // instant.
    repeat(4) { frame(clock, scene); Thread.sleep(60) }
    val png = File(dir, "$name.png")
    scene.render(clock.now * 1_000_000L).encodeToData(EncodedImageFormat.PNG)!!
        .let { d -> png.writeBytes(d.bytes) }
    note(log, "picture $name.png")
}

private class LongClock { var now = 0L }

private fun move(clock: LongClock, scene: ImageComposeScene, x: Number, y: Number) {
    // Together with frame's 100 ms, each move advances the clock by 116 ms.
    clock.now += 16
    scene.sendPointerEvent(PointerEventType.Move, Offset(x.toFloat(), y.toFloat()), timeMillis = clock.now)
    frame(clock, scene)
}

private fun click(clock: LongClock, scene: ImageComposeScene, x: Number, y: Number) {
    val p = Offset(x.toFloat(), y.toFloat())
    move(clock, scene, x, y)
    // Press and release share one timestamp, giving a zero-length primary click.
    scene.sendPointerEvent(PointerEventType.Press, p, timeMillis = clock.now,
        buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, p, timeMillis = clock.now,
        buttons = PointerButtons(), button = PointerButton.Primary)
    frame(clock, scene)
}

/**
 * Movies and series from every category are merged; a category with no entry in the vod map adds
 * nothing.
 */
private fun titles(a: AppState): List<VodItem> = listOf(VodKind.Movie, VodKind.Series)
    .flatMap { kind -> a.catalog.categoriesOf(kind).flatMap { c -> a.catalog.vod.value[c.id].orEmpty() } }

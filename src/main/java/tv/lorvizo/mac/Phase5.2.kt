package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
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
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.MultiView
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.PipContent
import tv.lorvizo.screens.ui.addScreen
import tv.lorvizo.screens.ui.makeBig
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.soundTo
import tv.lorvizo.source.SourceConfig

/**
 * Drives the multi-view of the real app against a provider on this Mac, writing pictures and the
 * event log into [dir].
 */
fun multiViewDrive(server: String, dir: File) = runBlocking {
    require(ThisMac.Service.isLocal(server)) { "--multiview runs only against a provider on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-multiview").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val platform: AppPlatform = MacPlatform
    val engine: VideoEngine = VlcPlayer()

    val app = AppState(platform, scope, log, engine, Local(home),
        SourceConfig.Xtream(server, "demo", "demo"), launchServices = true)

    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app, {}) }
    val clock = Ref.LongRef()
    try {
        val deadline = System.currentTimeMillis() + 15_000
        // Waits up to 15 s for at least six channels, since getValue below throws
        // NoSuchElementException for a missing number; on timeout the drive goes on and fails
        // there.
        while (app.channelsIn("@all").size < 6 && System.currentTimeMillis() < deadline) scene.idle(300, clock)
        val ch = app.channelsIn("@all").associateBy { it.number }
        open(app, Page.LiveTv)
        app.watchLive(ch.getValue(4))
        scene.idle(3_000, clock)

        // Two more screens, then hand the sound over.
        addScreen(app, ch.getValue(1))
        addScreen(app, ch.getValue(6))
        scene.idle(6_000, clock)
        note(log, "three screens: ${app.screensSummary()}")
        scene.shot(dir, clock, log, "510-multi-view-big-and-small")

        // Screens are indexed from 0, so 2 is the third, shown as "3" in the summary.
        app.soundTo(2); scene.idle(500, clock)
        note(log, "sound to the third: ${app.screensSummary()}")
        app.multi!!.layout = MultiView.Layout.Grid; scene.idle(1_500, clock)
        scene.shot(dir, clock, log, "511-side-by-side")

        app.multi!!.layout = MultiView.Layout.Corner
        app.makeBig(1); scene.idle(1_500, clock)
        scene.shot(dir, clock, log, "512-picture-in-picture-layout")

        // Zap the screen that has the sound.
        val before = app.multi!!.screens[app.multi!!.sound].session.channel?.name
        app.zap(-1); scene.idle(1_500, clock)
        note(log, "⌘↑ on the screen with sound: $before → ${app.multi!!.screens[app.multi!!.sound].session.channel?.name}; " +
                "others ${app.screensSummary()}")

        // The menu for one screen.
        app.multi!!.layout = MultiView.Layout.BigAndSmall; scene.idle(800, clock)
        val at = Offset(360f, 800f)
        // Moves the clock past the last rendered frame so the pointer events carry a later time.
        clock.element += 16
        scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock.element)
        scene.sendPointerEvent(PointerEventType.Press, at, timeMillis = clock.element,
            buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
        // The release reports no buttons held, with Secondary as the button that changed.
        scene.sendPointerEvent(PointerEventType.Release, at, timeMillis = clock.element,
            buttons = PointerButtons(), button = PointerButton.Secondary)
        scene.idle(600, clock)
        scene.shot(dir, clock, log, "513-a-screens-menu")
        // Sends both KeyDown and KeyUp so the key is not left held.
        scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
        scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyUp))
        scene.idle(300, clock)

        // Wait until the stall on Demo Six has been fixed.
        val stallUntil = System.currentTimeMillis() + 50_000
        // Only the latest 400 log lines are searched, for up to 50 s; on timeout the picture is
        // taken anyway.
        while (System.currentTimeMillis() < stallUntil &&
                log.latest(400).none { it.contains("Demo Six") && it.contains("freeze fixed") }) scene.idle(500, clock)
        note(log, "after Demo Six's stall: ${app.screensSummary()}")
        scene.shot(dir, clock, log, "514-after-a-stall-on-one-screen")

        // The picture-in-picture window, with the pointer over it.
        val pip = ImageComposeScene(480, 270, Density(1f)) {
            PipContent(app, {}, {})
        }
        pip.sendPointerEvent(PointerEventType.Enter, Offset(240f, 135f))
        pip.sendPointerEvent(PointerEventType.Move, Offset(240f, 135f))
        // This scene renders at System.nanoTime rather than the virtual clock, six times about 80
        // ms apart, before the saved picture.
        repeat(6) { Snapshot.sendApplyNotifications(); pip.render(System.nanoTime()); Thread.sleep(80) }
        java.io.File(dir, "515-picture-in-picture-window.png").writeBytes(
            pip.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        pip.close()
        note(log, "picture 515-picture-in-picture-window.png")

        // Escape out of the whole MultiView.
        val sound = app.multi!!.screens[app.multi!!.sound].session.channel?.name
        app.back(); scene.idle(3_000, clock)
        note(log, "Esc: multi-view ${if (app.multi == null) "left" else "still on"}; " +
            "playing ${app.live.channel?.name} (the screen with sound was $sound), " +
            "filling the window: ${app.filled}")
        scene.shot(dir, clock, log, "516-left-multi-view")
    } finally {
        scene.close()
        app.release()
        // The log lives under home, so it is copied out before home is deleted; a missing file is
        // skipped.
        java.io.File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), overwrite = true)
        home.deleteRecursively()
    }
}

private fun note(log: EventLog, s: String) { log.add("multiview: $s") }

/** Advance the virtual clock by one frame and render it. */
private fun ImageComposeScene.frame(clock: Ref.LongRef) {
    Snapshot.sendApplyNotifications()
    // The virtual clock moves 100 ms per frame and render takes nanoseconds, so a clock of 300 ms
    // renders at 300_000_000 ns.
    clock.element += 100; render(clock.element * 1_000_000)
}
/**
 * Bounded by wall time, not the virtual clock: idle(3_000) gives about 30 frames, one per real 100
 * ms delay.
 */
private suspend fun ImageComposeScene.idle(ms: Long, clock: Ref.LongRef) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) { frame(clock); delay(100) }
}
private fun ImageComposeScene.shot(dir: java.io.File, clock: Ref.LongRef, log: EventLog, name: String) {
    // The final render reuses the last frame's time without advancing the clock.
    repeat(4) { frame(clock); Thread.sleep(60) }     // let a few frames paint first
    java.io.File(dir, "$name.png").writeBytes(render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    note(log, "picture $name.png")
}

/** Each screen of the MultiView: its channel, status, pictures delivered and whether it has the sound. */
private fun AppState.screensSummary(): String =
    multi?.screens?.mapIndexed { i, s ->
        "${i + 1}: ${s.session.channel?.name} ${s.session.status.value::class.simpleName} " +
            "${s.player.delivered} pictures${if (i == multi?.sound) " (sound)" else ""}"
    }?.joinToString("; ") ?: "one picture: ${live.channel?.name}"

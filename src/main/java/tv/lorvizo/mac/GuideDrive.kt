/*
 * Runs a scripted session of the TV app in an off-screen Compose scene against a portal and a
 * server on this Mac, saving pictures and a running account of what it sees. The local helpers
 * share one mutable state: the app, the scene, its size and a virtual clock in milliseconds. The
 * input helpers advance that clock and feed pointer, scroll or key events, while idle and shot
 * pump snapshot notifications and render frames so state changes reach the screen. The script
 * walks the guide, time travel, catch-up, the keyboard, Movies and Home, then rebuilds the app
 * against the Xtream server for Series and Movies. A finally block closes the scene, releases the
 * app, copies its event logs into dir and deletes the temporary home.
 */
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.dayAndTime
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/**
 * Drives the channel guide and the Movies, Series and Home showcases in an
 * off-screen window against a portal and a server on this Mac, taking
 * pictures and writing guide.log into [dir].
 */
fun guideDrive(dir: File, portal: String, server: String): Unit = runBlocking {
    // The check runs before anything is created, so a service that is not local fails the call
    // with dir and the temporary home untouched.
    require(listOf(portal, server).all(ThisMac.Service::isLocal)) {
        "--guide runs only against services on this Mac"
    }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-guide").toFile()
    val log = EventLog(File(home, "Logs"))
    // guide.log is emptied here so that each run's notes start on a clean file; note only appends
    // to it.
    val said = File(dir, "guide.log").apply { writeText("") }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val stalker = SourceConfig.Stalker(
        PortalConfig(portal.trimEnd('/'), FAKE_PORTAL_MAC, FAKE_PORTAL_SERIAL),
    )
    // The app is a var because it is replaced with an Xtream-backed one later, and every scene
    // built afterwards composes whichever app the variable then holds.
    var app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), stalker, true)
    var w = 1440
    var h = 880
    var scene = ImageComposeScene(w, h, Density(1f)) { App(app) { } }
    // Virtual time in milliseconds shared by pointer events and frames; render takes nanoseconds,
    // hence the clock * 1_000_000 at each call.
    var clock = 0L
    // Rounds a moment in seconds down to its half hour.
    val halfHour = { t: Long -> t - Math.floorMod(t, 1800L) }

    // Each observation goes to the event log with a "guide: " prefix and to guide.log as plain
    // text.
    fun note(s: String) {
        log.add("guide: $s")
        said.appendText(s + "\n")
    }

    // Renders the given number of frames, each 100 ms of virtual time apart with a short real
    // pause, so animations and loads can settle, then encodes one more frame. With the default 6
    // frames the clock gains 600 ms before the picture is taken, and checkNotNull throws if PNG
    // encoding yields nothing.
    fun shot(name: String, frames: Int = 6) {
        repeat(frames) {
            Snapshot.sendApplyNotifications()
            Thread.sleep(60)
            clock += 100
            scene.render(clock * 1_000_000)
        }
        File(dir, "$name.png")
            .writeBytes(
                checkNotNull(scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)).bytes,
            )
        note("picture $name.png")
    }

    // Bounded by wall time rather than frame count: idle(2500) renders about 25 frames, advances
    // the clock about 2500 ms and suspends between them so other coroutines can run.
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            Snapshot.sendApplyNotifications()
            clock += 100
            scene.render(clock * 1_000_000)
            delay(100)
        }
    }

    // Only a primary press reports a held button; moves and the release report none, so every
    // click ends with no buttons down. Each event moves the clock on by 16 ms.
    fun pointer(type: PointerEventType, at: Offset, button: PointerButton? = null) {
        val buttons =
            if (button == PointerButton.Primary && type == PointerEventType.Press) {
                PointerButtons(isPrimaryPressed = true)
            } else {
                PointerButtons()
            }
        clock += 16
        scene.sendPointerEvent(
            eventType = type,
            position = at,
            timeMillis = clock,
            buttons = buttons,
            button = button,
        )
    }

    fun click(at: Offset) {
        pointer(PointerEventType.Move, at)
        pointer(PointerEventType.Press, at, PointerButton.Primary)
        pointer(PointerEventType.Release, at, PointerButton.Primary)
        // The extra 400 ms puts clear virtual time between this release and whatever event comes
        // next.
        clock += 400
    }

    /** Scrolls [events] times by [delta] at [at], the way a trackpad does. */
    fun swipe(at: Offset, events: Int, delta: Offset) {
        pointer(PointerEventType.Move, at)
        // Each scroll event is followed by a render, so the scene handles the swipe step by step;
        // swipe(hub, 20, (0.9, 0.6)) adds up to a delta of (18, 12) and 336 ms of virtual time,
        // move included.
        repeat(events) {
            clock += 16
            scene.sendPointerEvent(
                eventType = PointerEventType.Scroll,
                position = at,
                scrollDelta = delta,
                timeMillis = clock,
            )
            Snapshot.sendApplyNotifications()
            scene.render(clock * 1_000_000)
            Thread.sleep(16)
        }
    }

    /** A fresh window size — and a fresh screen, for the resizes. */
    fun fresh(width: Int = w, height: Int = h) {
        // The old scene is closed before it is replaced; the new one composes from scratch, but
        // all state held in app carries over. Calling fresh() with no arguments rebuilds at the
        // current size.
        scene.close()
        w = width
        h = height
        scene = ImageComposeScene(w, h, Density(1f)) { App(app) { } }
    }

    // The result is whether KeyDown was handled; the KeyUp result is dropped.
    fun key(k: Key): Boolean =
        app.onKey(KeyEvent(k, KeyEventType.KeyDown)).also {
            app.onKey(KeyEvent(k, KeyEventType.KeyUp))
        }

    /** The remote held a key: [repeats] further presses, then let go. */
    fun hold(k: Key, repeats: Int) {
        // hold(Key.DirectionLeft, 4) sends five KeyDowns and then a single KeyUp.
        repeat(repeats + 1) { app.onKey(KeyEvent(k, KeyEventType.KeyDown)) }
        app.onKey(KeyEvent(k, KeyEventType.KeyUp))
    }

    fun where(): String {
        val now = System.currentTimeMillis() / 1000
        val anchor = app.guideFrom // the absolute moment on screen; null means now
        val focus = app.guideFocus()
        val tt = if (app.timeTravel) "on" else "off"
        // This local clock is only the displayed text and shadows the virtual clock. Minutes are
        // counted from the current half hour: at 18:47 the base is 18:30, so an anchor at 18:00
        // the day before reads -1470 min.
        val clock = anchor?.let { "${dayAndTime(it)} (${(it - halfHour(now)) / 60} min from now)" } ?: "now"
        // The channel name comes from the highlighted id in the current group and is null when no
        // channel there has that id.
        val channel = app.channelsIn(app.groupId).find { it.id == app.highlighted }?.name
        val program = focus?.second?.let { "${it.title} ${dayAndTime(it.start)}" }
        return "time travel $tt, guide at $clock, channel ${channel ?: "(none)"}, " +
            "programme in focus ${program ?: "(none)"}"
    }

    // The guide's layout: where its bars and rows sit.
    val channelX = 410f
    // With time travel on, its extra 34-pixel band pushes the bars and rows down. barRow gives 249
    // with it off and 283 with it on, and rowY(0) gives 289 off and 323 on, the rows being 46
    // pixels tall beneath a 34-pixel bar row.
    val guideBarsY = 232f
    fun barRow(): Float = guideBarsY + (if (app.timeTravel) 34 else 0) + 17
    fun rowY(i: Int): Float = guideBarsY + (if (app.timeTravel) 34 else 0) + 34 + i * 46 + 23

    try {
        // Wait for the portal's channels to arrive.
        withTimeoutOrNull(30_000) {
            // withTimeoutOrNull gives up silently after 30 s, so the script carries on even when
            // no channels have arrived.
            while (app.channelsIn(app.groupId).isEmpty()) delay(100)
        }

        open(app, Page.LiveTv)
        app.prefs.liveAsGuide = true
        idle(2500)
        note("ready: ${app.channelsIn(app.groupId).size} channels; ${where()}")
        shot("119-guide-at-now")

        // A short window, before any swipe moves the grid.
        fresh(1440, 420)
        idle(300)
        shot("120a-short-window-before-swipes")

        // Diagonal and sideways swipes over the programme lanes.
        val stripX = channelX + 200
        // y = 380 keeps the swipes inside the 420-pixel-high window made just above.
        val hub = Offset(stripX + 300, 380f)
        swipe(hub, 20, Offset(0.9f, 0.6f))
        note("a diagonal swipe down and right (20 × (0.9, 0.6)): ${where()}")
        swipe(hub, 30, Offset(-1.6f, 0.15f))
        note("a nearly sideways swipe left (30 × (-1.6, 0.15)): ${where()}")
        swipe(hub, 25, Offset(2.4f, 0f))
        note("a swipe straight sideways (25 × (2.4, 0)): ${where()}")
        shot("120b-after-diagonal-and-sideways-swipes")
        swipe(hub, 20, Offset(-0.5f, -1.2f))
        note("a diagonal swipe back up (20 × (-0.5, -1.2)): ${where()}")
        shot("120c-swiped-back-up")

        // Back in time: the pill above the guide.
        fresh(1440, 880)
        // Time travel is off at this point, so barRow() is 249.
        click(Offset(channelX + 62, barRow()))
        idle(1500)
        note("Back in time clicked: ${where()}")
        shot("121-back-in-time-pill-and-strip")
        // guideReach is divided into whole hours, dropping any remainder.
        note("the guide reaches back ${app.guideReach() / 3600} h (kept days or catch-up)")

        // The day strip: Yesterday, then 18:00.
        val dayStripY = 249f
        click(Offset(605f, dayStripY))
        idle(2500)
        note("the strip's Yesterday clicked: ${where()}")
        shot("122-yesterday-same-time")
        click(Offset(1206f + 151, dayStripY))
        idle(2500)
        note("the strip's 18:00 clicked: ${where()}")
        shot("123-yesterday-at-18")

        // The keyboard moves one cell.
        key(Key.DirectionDown)
        idle(300)
        note("↓: ${where()}")
        shot("124-down-same-time")
        key(Key.DirectionLeft)
        note("←: ${where()}")
        key(Key.DirectionRight)
        key(Key.DirectionRight)
        note("→ →: ${where()}")
        idle(1500)
        shot("125-arrows-move-half-hours")
        key(Key.DirectionUp)
        note("↑ back to the first channel: ${where()}")

        // Catch-up: the programme you missed, watched from its start.
        idle(1500)
        // The click lands at x 640 on the first row, which is 323 while time travel is on.
        click(Offset(stripX + 30, rowY(0)))
        idle(2500)
        note(
            "clicked the past programme on ${app.channelsIn(app.groupId)[0].name}: " +
                "watching ${app.watching?.item?.title ?: "(nothing)"} from " +
                "${app.watching?.startsAt?.let { dayAndTime(it) } ?: "-"}",
        )
        shot("126-past-programme-plays-from-its-start")
        app.back()
        idle(800)
        note("Esc out of the recording: ${where()}")
        shot("127-back-in-the-guide-still-in-time-travel")
        key(Key.Enter)
        idle(2000)
        note(
            "Return on the programme in focus: watching " +
                "${app.watching?.item?.title ?: "(nothing)"} from " +
                "${app.watching?.startsAt?.let { dayAndTime(it) } ?: "-"}",
        )
        app.back()
        idle(500)

        // Esc goes back: same channel, now.
        key(Key.DirectionDown)
        // The channel is taken after the ↓ so that the Esc check compares against the channel just
        // moved to.
        val before = app.highlighted
        key(Key.Escape)
        idle(800)
        note("Esc: ${where()} (same channel: ${app.highlighted == before})")
        shot("128-esc-back-to-now-same-channel")

        // A short ←, then ← held.
        key(Key.DirectionLeft)
        note("a short ←: column ${app.column}; ${where()}")
        key(Key.DirectionRight)
        note("→ back to the channels: column ${app.column}")
        hold(Key.DirectionLeft, 4)
        idle(800)
        note("← held (4 repeats): column ${app.column}; ${where()}")
        shot("129-held-left-goes-back-in-time")
        key(Key.Escape)
        idle(500)
        note("Esc: ${where()}")

        // Later, the strip's Tomorrow, and Now.
        click(Offset(channelX + 12 + 120 + 6 + 13, barRow()))
        idle(800)
        note("Later clicked: ${where()}")
        click(Offset(613f + 145, dayStripY))
        idle(1500)
        note("the strip's Tomorrow clicked: ${where()}")
        shot("130-later-and-tomorrow")

        click(Offset(channelX + 12 + 26 + 6 + 25, barRow()))
        idle(800)
        note("Now clicked: ${where()}")
        shot("131-now-clicked")

        // Movies: the showcase and its poster colours.
        withTimeoutOrNull(30_000) {
            while (app.channelsIn(app.groupId).isEmpty()) delay(100)
        }
        open(app, Page.Movies)
        idle(2500)
        note("Movies: the showcase is ${app.showcase?.title} " +
            "(poster ${app.showcase?.poster != null}, backdrop ${app.showcase?.backdrop != null})")
        shot("132-movies-poster-colours")

        // Hover another poster.
        pointer(PointerEventType.Move, Offset(520f + 70, 320f + 48)) // third card
        idle(1500)
        note("hovering the third poster: ${app.showcase?.title}")
        shot("133-hover-another-poster")

        // The same page in a small and a large window.
        fresh(900, 600)
        idle(1500)
        shot("134-movies-small-window")
        fresh(2200, 1300)
        idle(1500)
        shot("135-movies-large-window")
        fresh(1440, 880)

        // Home's showcase.
        open(app, Page.Home)
        idle(1500)
        note("Home: the showcase is ${app.showcase?.title}")
        shot("136-home-poster-colours")

        // Restart the app against the Xtream server on this Mac.
        app.release()
        app = AppState(
            MacPlatform, scope, log, VlcPlayer(), Local(home),
            SourceConfig.Xtream(server.trimEnd('/'), "demo", "demo"), true,
        )
        // The new scene composes the app assigned just above.
        fresh(1440, 880)
        withTimeoutOrNull(30_000) {
            while (app.channelsIn(app.groupId).isEmpty()) delay(100)
        }
        open(app, Page.Series)
        idle(3000)
        note("Series: the showcase is ${app.showcase?.title} (${app.showcase?.kind}), " +
            "backdrop ${app.showcase?.backdrop}")
        shot("137-series-provider-backdrop")
        fresh(900, 600)
        idle(1500)
        shot("138-series-backdrop-small-window")
        fresh(2200, 1300)
        idle(1500)
        shot("139-series-backdrop-large-window")
        fresh(1440, 880)

        // Movies from the same provider, which lists no backdrops.
        open(app, Page.Movies)
        idle(2500)
        note(
            "Movies from the same provider (no backdrops in its list): " +
                "${app.showcase?.title}, backdrop ${app.showcase?.backdrop}",
        )
        shot("140-movies-no-backdrop-poster-instead")
        // Also noted when there is no showcase, since a null kind is not VodKind.Movie.
        if (app.showcase?.kind != VodKind.Movie) {
            note("the Movies showcase wasn't a film")
        }
    } finally {
        // Runs on success and on any exception; the scene is closed first, then the app, which by
        // now may be the Xtream one.
        scene.close()
        app.release()
        // The logs are copied out before home is deleted; listFiles returns null when the Logs
        // folder is missing, and then nothing is copied.
        File(home, "Logs").listFiles()?.forEach { it.copyTo(File(dir, "events-${it.name}"), overwrite = true) }
        home.deleteRecursively()
        Thread.sleep(500)
    }
}

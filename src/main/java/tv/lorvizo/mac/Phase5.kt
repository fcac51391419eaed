package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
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
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceConfig
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.jvm.internal.Ref
import tv.lorvizo.screens.ui.MultiView
import tv.lorvizo.screens.ui.PipContent
import tv.lorvizo.screens.ui.addScreen
import tv.lorvizo.screens.ui.makeBig
import tv.lorvizo.screens.ui.soundTo
import java.awt.Canvas
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lorvizo.screens.ui.AiHelpState
import tv.lorvizo.screens.ui.FeedbackState
import tv.lorvizo.screens.ui.askAi
import tv.lorvizo.screens.ui.openFeedback
import tv.lorvizo.screens.ui.sendReport

/**
 * Drives the app against a Stalker portal on this Mac: plays a programme that has already ended from the
 * archive, skips on, goes back to live, and leaves a picture and the event log in [dir].
 */
fun catchUpDrive(portal: String, dir: File): Unit = runBlocking {
    require(ThisMac.Service.isLocal(portal)) { "--catchup runs only against a portal on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-catchup").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val config = SourceConfig.Stalker(PortalConfig(portal.trimEnd('/'), FAKE_PORTAL_MAC, FAKE_PORTAL_SERIAL))
    val state = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), config, true)
    val scene = ImageComposeScene(width = 1440, height = 880, density = Density(1f)) { App(state) {} }
    // scene time in ms, advanced by one frame at a time
    var clock = 0L
    fun note(s: String) {
        log.add("catchup: $s")
    }
    fun frame() {
        // Pushes snapshot state written outside composition to the scene, so this frame draws
        // current state rather than the last applied one.
        Snapshot.sendApplyNotifications()
        clock += 100
        // render takes nanoseconds, so the millisecond clock is scaled; scene time moves 100 ms
        // per frame whatever the wall clock does.
        scene.render(clock * 1_000_000)
    }
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            frame()
            delay(100)
        }
    }
    fun shot(name: String) {
        // A few frames first, so pending changes are drawn in the picture.
        repeat(4) {
            frame()
            Thread.sleep(60)
        }
        File(dir, "$name.png").writeBytes(
            scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes,
        )
        note("picture $name.png")
    }
    try {
        val deadline = System.currentTimeMillis() + 20_000
        while (state.channelsIn("@all").none { it.archiveHours > 0 } && System.currentTimeMillis() < deadline) idle(300)
        // Throws NoSuchElementException if no channel with an archive appeared before the
        // deadline.
        val channel = state.channelsIn("@all").first { it.archiveHours > 0 }
        // The guide gets ten seconds past the channel deadline, 30 s from the start in all.
        while (state.catalog.nowNext(channel.id).first == null && System.currentTimeMillis() < deadline + 10_000) idle(300)
        val now = state.catalog.nowNext(channel.id).first
            ?: error("no guide for ${channel.name}")
        // Asking one minute before the current programme's start gives the programme before it,
        // which has surely ended. Guide times are epoch seconds.
        val past = state.catalog.nowNext(channel.id, now.start - 60).first
            ?: error("no past guide for ${channel.name}")
        val from = past.start + 120 // two minutes into a programme that has already ended
        note(
            "${channel.number} ${channel.name} keeps ${channel.archiveHours} h; " +
                "\"${past.title}\" began ${(System.currentTimeMillis() / 1000 - past.start) / 60} min ago " +
                "and has ended; playing from 2 min into it",
        )
        open(state, Page.LiveTv)
        state.play(channel, from)
        state.fill()
        idle(12_000)
        note(
            "behind live: ${state.live.behind.value?.let { (System.currentTimeMillis() / 1000 - it) / 60 }} min " +
                "(asked ${(System.currentTimeMillis() / 1000 - from) / 60}); " +
                "${state.player.position() / 1000} s into the recording; ${state.player.delivered} pictures",
        )
        shot("520-stalker-catch-up")

        state.live.skip(120)
        idle(3_000)
        note(
            "skipped 2 min on: ${state.live.behind.value?.let { (System.currentTimeMillis() / 1000 - it) / 60 }} min behind; " +
                "${state.player.delivered} pictures",
        )
        state.live.goLive()
        idle(3_000)
        note("back to live: behind ${state.live.behind.value}")
    } finally {
        scene.close()
        state.release()
        // The log lives under home, so it is copied out before home is deleted. This runs even
        // when the drive fails.
        File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), overwrite = true)
        home.deleteRecursively()
    }
}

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

    val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home),
        SourceConfig.Xtream(server, "demo", "demo"), dev = true)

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
        File(dir, "515-picture-in-picture-window.png").writeBytes(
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
        File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), overwrite = true)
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
private fun ImageComposeScene.shot(dir: File, clock: Ref.LongRef, log: EventLog, name: String) {
    // The final render reuses the last frame's time without advancing the clock.
    repeat(4) { frame(clock); Thread.sleep(60) }     // let a few frames paint first
    File(dir, "$name.png").writeBytes(render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    note(log, "picture $name.png")
}

/** Each screen of the MultiView: its channel, status, pictures delivered and whether it has the sound. */
private fun AppState.screensSummary(): String =
    multi?.screens?.mapIndexed { i, s ->
        "${i + 1}: ${s.session.channel?.name} ${s.session.status.value::class.simpleName} " +
            "${s.player.delivered} pictures${if (i == multi?.sound) " (sound)" else ""}"
    }?.joinToString("; ") ?: "one picture: ${live.channel?.name}"

// Phase 5 drives the real app on this Mac against a local service: it signs in as a throwaway
// account, sends a fault report and reports a freeze, checks that "Send feedback" saves nothing
// until Send, asks for help from an AI and stops sharing that link again. Pictures, the useful
// log lines and the assistant's page are written to dir. Whatever happens, the screen signs out
// and the throwaway account is deleted at the end.

internal fun phase5(api: String, dir: File) = runBlocking {
    // This check fails before any directory, scene or account exists, so nothing needs undoing.
    require(ThisMac.Service.isLocal(api)) { "--phase5 runs only against a service on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-phase5").toFile()
    val log = EventLog(File(home, "Logs"))
    // With a SupervisorJob, one failing child coroutine does not cancel the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(
        platform = MacPlatform,
        scope = scope,
        log = log,
        engine = VlcPlayer(),
        local = Local(home),
        source = null,
        dev = true,
        api = api,
    )

    // The scene is 1440×880 at density 1, so the fixed click offsets below are pixels of that
    // layout and of the pictures.
    val scene = ImageComposeScene(1440, 880, density = Density(1f)) { App(app) {} }
    // The scene's own clock, in milliseconds.
    var clock = 0L
    val source = Canvas()
    val http = OkHttpClient()
    // For a service at <host>/api/v1 this gives <host>, the base for the /f/ and /h/ pages.
    val site = api.substringBefore("/api/")
    // The suffix is the current milliseconds modulo 100_000, so it runs from 0 to 99999.
    val email = "mac-test-${System.currentTimeMillis() % 100_000}@example.com"

    fun note(s: String) = log.add("phase5: $s")

    // Advances the scene's clock by 100 ms and draws a frame.
    fun frame() {
        // State set from outside composition, such as app.signingIn or app.feedback, only reaches
        // the scene once apply notifications are sent. Without this the frame could draw the old
        // state.
        Snapshot.sendApplyNotifications()
        clock += 100
        // render takes nanoseconds, so the millisecond clock is multiplied by 1_000_000. After
        // three frames the clock is 300 ms and the scene is drawn at 300_000_000 ns.
        scene.render(clock * 1_000_000)
    }

    // Keeps drawing frames for ms of real time.
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        // This loop runs on wall-clock time, while the scene clock moves 100 ms per frame on its
        // own.
        while (System.currentTimeMillis() < until) {
            frame()
            delay(100)
        }
    }

    // Keeps drawing until ok() holds, and fails after ms.
    suspend fun until(what: String, ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // The loop polls about every 200 ms. ok() is checked again after the loop, so a condition
        // that turns true during the last idle still passes.
        while (!ok() && System.currentTimeMillis() < end) {
            idle(200)
        }
        check(ok()) { "timed out waiting for $what" }
    }

    fun shot(name: String) {
        // Four frames with 60 ms pauses let pending state and animations settle. The picture is
        // then drawn once more at the same clock.
        repeat(4) {
            frame()
            Thread.sleep(60)
        }
        File(dir, "$name.png").writeBytes(scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        note("picture $name.png")
    }

    // An AWT key event from the canvas, wrapped as the Compose key event the scene takes.
    fun awt(id: Int, code: Int, c: Char): KeyEvent {
        val event = AwtKeyEvent(source, id, System.currentTimeMillis(), 0, code, c)
        val type = when (id) {
            AwtKeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
            AwtKeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
            else -> KeyEventType.Unknown
        }
        val key = when (code) {
            AwtKeyEvent.VK_ENTER -> Key.Enter
            AwtKeyEvent.VK_ESCAPE -> Key.Escape
            else -> Key.Unknown
        }
        // The AWT event is kept as the native event next to the Compose fields.
        return KeyEvent(key, type, c.code, false, false, false, false, event)
    }

    fun type(text: String) {
        text.forEach {
            // Typed text arrives as KEY_TYPED events with no key code. The character travels in
            // the event, and the Compose key stays Unknown.
            scene.sendKeyEvent(awt(AwtKeyEvent.KEY_TYPED, AwtKeyEvent.VK_UNDEFINED, it))
            frame()
        }
    }

    fun enter() {
        scene.sendKeyEvent(awt(AwtKeyEvent.KEY_PRESSED, AwtKeyEvent.VK_ENTER, '\n'))
        scene.sendKeyEvent(awt(AwtKeyEvent.KEY_RELEASED, AwtKeyEvent.VK_ENTER, '\n'))
        frame()
    }

    fun escape() {
        scene.sendKeyEvent(awt(AwtKeyEvent.KEY_PRESSED, AwtKeyEvent.VK_ESCAPE, '\u001b'))
        scene.sendKeyEvent(awt(AwtKeyEvent.KEY_RELEASED, AwtKeyEvent.VK_ESCAPE, '\u001b'))
        frame()
    }

    // A click with the primary button: move there, press, release.
    fun click(at: Offset) {
        // Each click moves the scene clock 16 ms past the last event, so its events never carry an
        // earlier time than those before. Press and release share that time.
        clock += 16
        scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock)
        scene.sendPointerEvent(
            PointerEventType.Press, at, timeMillis = clock,
            buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary,
        )
        scene.sendPointerEvent(
            PointerEventType.Release, at, timeMillis = clock,
            buttons = PointerButtons(), button = PointerButton.Primary,
        )
        frame()
    }

    fun fetch(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use {
        it.code to it.body!!.string()
    }

    try {
        // The admin endpoints sit at the same host with /admin-api/ in place of /api/.
        val admin = Phone(api.replace("/api/", "/admin-api/")).apply { signIn("admin@example.com") }
        admin.post("/admin/invites", """{"email":"$email"}""")

        // How many feedback items the service holds for the throwaway account, through the admin page.
        fun feedbackSaved(): Int {
            val list = Json.parseToJsonElement(admin.get("/admin/feedback")).jsonObject["items"]!!.jsonArray
            return list.count { it.jsonObject["email"]?.jsonPrimitive?.content == email }
        }

        // Sign in as a screen.
        app.signingIn = true
        idle(1500)
        click(Offset(720f, 415f))
        type(email)
        enter()
        idle(2000)
        // Signing in needs the code the local service hands back. The run stops here if there is
        // none.
        type(checkNotNull(app.account.lastDevCode) { "the local service gave no code" })
        enter()
        idle(800)
        click(Offset(465f, 706f))
        until("signing in") { app.account.signedIn }
        note("signed in as a screen; plan ${app.account.saved?.me?.plan}")

        // 1. Send a report, then report a freeze.
        note("Send a report: ${sendReport(app)}")
        app.live.onIncident!!("freeze", "Demo Four: picture froze for 4 s with sound playing")
        idle(2000)
        val reports = app.account.reports()
        note("reports in the account: ${reports.joinToString { "${it.kind} \"${it.summary}\"" }}")

        // Diagnostics, with the report behind it.
        open(app, Page.Settings)
        app.settingsSection = "Diagnostics"
        idle(2500)
        shot("500-diagnostics")

        // 2. Send feedback: nothing may be saved on the service before Send, which is checked
        //    through the admin page.
        open(app, Page.Home)
        openFeedback(app)
        idle(1500)
        shot("501a-send-feedback-asks")
        note("feedback opened: ${app.feedback?.let { it::class.simpleName }}; saved on the service: ${feedbackSaved()}")

        // Cancel, Escape and a click outside; none of them may save anything.
        click(FEEDBACK_CANCEL)
        idle(1000)
        note("after Cancel: ${app.feedback?.let { it::class.simpleName } ?: "closed"}; saved: ${feedbackSaved()}")
        openFeedback(app)
        idle(800)
        escape()
        idle(1000)
        note("after Escape: ${app.feedback?.let { it::class.simpleName } ?: "closed"}; saved: ${feedbackSaved()}")
        openFeedback(app)
        idle(800)
        click(Offset(60f, 60f))
        idle(1000)
        note("after a click outside: ${app.feedback?.let { it::class.simpleName } ?: "closed"}; saved: ${feedbackSaved()}")
        // The counts after each dismissal are only noted; this single check covers all three.
        check(feedbackSaved() == 0) { "Send feedback saved something before Send" }
        // Return sends the form.
        openFeedback(app)
        idle(800)
        enter()
        until("feedback") { app.feedback is FeedbackState.Ready || app.feedback is FeedbackState.Failed }
        note("after Return: ${app.feedback?.let { it::class.simpleName }}; saved: ${feedbackSaved()}")
        app.feedback = null

        // The real send, with the Send button.
        openFeedback(app)
        idle(800)
        click(FEEDBACK_SEND)
        until("feedback") { app.feedback is FeedbackState.Ready || app.feedback is FeedbackState.Failed }
        note("after Send: ${app.feedback?.let { it::class.simpleName }}; saved: ${feedbackSaved()}")
        shot("501-send-feedback")

        (app.feedback as? FeedbackState.Ready)?.let {
            note("feedback: ${it.link.url} answers ${fetch("$site/f/${it.link.code}").first} locally")
        } ?: note("feedback failed: ${(app.feedback as FeedbackState.Failed).message}")
        app.feedback = null

        // 3. Help from your AI: the assistant's page is fetched, looked at and saved.
        askAi(app)
        until("the AI link") { app.aiHelp is AiHelpState.Ready || app.aiHelp is AiHelpState.Failed }
        shot("502-help-from-your-ai")

        val share = (app.aiHelp as? AiHelpState.Ready)?.share
            ?: error("Help from your AI: ${(app.aiHelp as AiHelpState.Failed).message}")
        val (status, page) = fetch("$site/h/${share.code}.txt")
        note(
            "the assistant's page: $status, ${page.length} characters; says macOS: ${"macOS" in page}; " +
                "the Mac's model: ${ThisMac.model in page}; the freeze report: ${"picture froze" in page}",
        )
        File(dir, "502-help-from-your-ai.txt").writeText(page)

        // And Diagnostics now shows the link it is handing out.
        app.aiHelp = null
        open(app, Page.Settings)
        app.settingsSection = "Diagnostics"
        idle(2500)
        shot("503-diagnostics-with-the-open-link")

        app.account.stopShare(share.code)
        note("Stop sharing: the page now answers ${fetch("$site/h/${share.code}.txt").first}")
    } finally {
        // Whatever happened above, sign out and delete the throwaway account.
        runCatching { app.account.signOut() }
        // Each cleanup step is wrapped on its own, so a failure there neither skips the next step
        // nor replaces the exception from the try block.
        runCatching { Phone(api).apply { signIn(email) }.deleteAccount(email) }
            .onSuccess { note("throwaway account deleted") }
            .onFailure { note("couldn't delete it: ${it.message}") }

        scene.close()
        app.release()
        // The log is copied out before the temporary home is deleted.
        File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), overwrite = true)
        home.deleteRecursively()
    }
}

internal val FEEDBACK_SEND = Offset(515f, 484f)
internal val FEEDBACK_CANCEL = Offset(602f, 484f)

/**
 * Blocks the calling thread until the run finishes; note the swapped argument order.
 */
fun phase5(dir: File, api: String) = phase5(api, dir)
fun multiViewDrive(dir: File, server: String) = multiViewDrive(server, dir)
fun catchUpDrive(dir: File, portal: String) = catchUpDrive(portal, dir)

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
import java.awt.Canvas
import java.awt.event.KeyEvent as AwtKeyEvent
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.AiHelpState
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.FeedbackState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.askAi
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openFeedback
import tv.lorvizo.screens.ui.sendReport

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
        store = Local(home),
        liveUrl = null,
        signedOutByDefault = true,
        apiUrl = api,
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
        val admin = Phone3(api.replace("/api/", "/admin-api/")).apply { signIn("admin@example.com") }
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
        runCatching { Phone3(api).apply { signIn(email) }.deleteAccount(email) }
            .onSuccess { note("throwaway account deleted") }
            .onFailure { note("couldn't delete it: ${it.message}") }

        scene.close()
        app.release()
        // The log is copied out before the temporary home is deleted.
        File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), overwrite = true)
        home.deleteRecursively()
    }
}

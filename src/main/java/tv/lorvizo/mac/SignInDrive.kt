/*
 * Drives the real app headlessly: an AppState over a fresh temporary home is drawn into an
 * offscreen ImageComposeScene, and synthetic key and pointer events stand in for a user. A manual
 * millisecond clock, advanced by frame(), sets the time each render uses. Every input helper sends
 * its events and then renders a frame, so state changes are composed before the next step runs.
 * The steps must run in order, because each one reads state left by the one before, such as the
 * emailed code or the code on show.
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
import java.awt.Canvas
import java.awt.event.KeyEvent as AwtKeyEvent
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

/**
 * The sign-in check, run against a service on this Mac with a throwaway
 * address. Every step is pictured into [dir]:
 *
 *  - Sign in with email: type the address, Enter, type the code the local
 *    service gave, Enter, then the disclaimer — signed in.
 *  - Sign in with your phone: the code on show is approved from a second
 *    sign-in as the same address.
 *
 * The throwaway account is deleted at the end, whatever happened.
 */
public fun signInDrive(dir: File, api: String) {
    runBlocking {
        // Fails with IllegalArgumentException before anything is created when api is not local,
        // because the run creates and deletes a real account there.
        require(ThisMac.Service.isLocal(api)) { "--signin runs only against a service on this Mac" }
        dir.mkdirs()
        // An empty folder serves as both storage and log home, so no saved sign-in from an earlier
        // run is picked up. It is removed in finally.
        val home = Files.createTempDirectory("hq-signin").toFile()
        val log = EventLog(File(home, "Logs"))
        // With SupervisorJob, one failing child coroutine does not cancel the app's other
        // coroutines.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
        val scene = ImageComposeScene(
            width = 1440,
            height = 880,
            density = Density(1f),
        ) { App(app) {} }
        // Counted in milliseconds, but render takes nanoseconds, hence the multiply by 1_000_000.
        // After three frames, clock is 300 and the scene sees 300_000_000.
        var clock = 0L
        val source = Canvas()
        // A throwaway address, different on each run.
        val email = "mac-test-${System.currentTimeMillis() % 100000}@example.com"

        fun note(text: String) {
            log.add("signin: $text"); println("signin: $text")
        }

        fun frame() {
            // Pushes snapshot writes made outside composition, such as app.signingIn, so the
            // render sees them.
            Snapshot.sendApplyNotifications()
            clock += 100
            scene.render(clock * 1_000_000L)
        }

        // Scene time moves 100 ms per frame while real time passes, so network replies on
        // Dispatchers.Default can arrive. idle(2_000) renders about 20 frames.
        suspend fun idle(ms: Long) {
            val until = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < until) {
                frame()
                delay(100)
            }
        }

        fun shot(name: String) {
            // Let recompositions settle before the frame is drawn.
            repeat(4) {
                frame()
                Thread.sleep(60)
            }
            val file = File(dir, "$name.png")
            // Renders again at the same clock. The !! ends the run if PNG encoding returns null.
            scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes.also(file::writeBytes)
            note("picture $name.png")
        }

        // Only VK_ENTER maps to a known Key. Typed characters use code 0 and come out as
        // KeyEventType.Unknown, with the char carried in both events.
        fun event(id: Int, code: Int, ch: Char): KeyEvent {
            val awt = AwtKeyEvent(source, id, System.currentTimeMillis(), 0, code, ch)
            val type = when (id) {
                AwtKeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
                AwtKeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
                else -> KeyEventType.Unknown
            }
            val key = if (code == AwtKeyEvent.VK_ENTER) Key.Enter else Key.Unknown
            return KeyEvent(key, type, ch.code, false, false, false, false, awt)
        }

        fun type(text: String) {
            for (ch in text) {
                scene.sendKeyEvent(event(AwtKeyEvent.KEY_TYPED, 0, ch))
                frame()
            }
        }

        fun press(key: Key) {
            scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
            scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
            frame()
        }

        fun enter() {
            // Enter goes as an AWT pressed/released pair carrying '\n'.
            scene.sendKeyEvent(event(AwtKeyEvent.KEY_PRESSED, AwtKeyEvent.VK_ENTER, '\n'))
            scene.sendKeyEvent(event(AwtKeyEvent.KEY_RELEASED, AwtKeyEvent.VK_ENTER, '\n'))
            frame()
        }

        fun click(at: Offset) {
            // Each click gets a timestamp later than the last frame. Move comes first so the
            // pointer is over the target, and the release with no buttons ends the press.
            clock += 16
            scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock)
            scene.sendPointerEvent(
                PointerEventType.Press,
                at,
                timeMillis = clock,
                buttons = PointerButtons(isPrimaryPressed = true),
                button = PointerButton.Primary,
            )
            scene.sendPointerEvent(
                PointerEventType.Release,
                at,
                timeMillis = clock,
                buttons = PointerButtons(),
                button = PointerButton.Primary,
            )
            frame()
        }

        try {
            app.signingIn = true
            idle(1_500)
            // Email leads.
            shot("113-sign-in-leads-with-email")
            type(email)
            shot("114-email-typed")
            enter()
            idle(2_000)
            // Set from the local service's reply to the emailed address. Throws
            // IllegalStateException if it is still null after two seconds.
            val code = checkNotNull(app.account.lastDevCode) { "the local service gave no code" }
            type(code)
            shot("115-code-ready-and-typed")
            enter()
            idle(800)
            // The disclaimer and terms.
            shot("116-disclaimer-and-terms")
            // Fixed position in the 1440×880 scene at density 1, so a layout change can make this
            // click miss.
            click(Offset(465f, 706f))
            idle(3_000)
            // The parenthetical prints null when no deviceId was saved.
            note("signed in with email: ${app.account.signedIn} (${app.account.saved?.deviceId?.let { "this Mac is a screen" }})")
            shot("117-signed-in")
            app.account.signOut()

            // Back to welcome: the phone's way.
            app.signingIn = true
            idle(1_500)
            click(Offset(584f, 510f))
            idle(800)
            note("the phone's way: code ${app.account.pending?.userCode} on show")
            shot("118-sign-in-with-your-phone-instead")
            // Sign in as the same email a second time and approve the code on
            // show from there; the screen should then land signed in.
            val phone = Phone(api).apply { signIn(email) }
            // Throws if no pending code is shown by now.
            phone.approve(checkNotNull(app.account.pending?.userCode) { "no code on show" })
            val until = System.currentTimeMillis() + 20_000
            // Polls for up to 20 seconds, rendering while it waits. On timeout nothing throws; the
            // note just prints false.
            while (!app.account.signedIn && System.currentTimeMillis() < until) idle(300)
            note("signed in with the phone: ${app.account.signedIn}")
        } finally {
            // Sign out and delete the throwaway account, whatever happened.
            runCatching { app.account.signOut() }
            runCatching {
                // A new client signs in as the throwaway address and deletes it. Success or
                // failure is only noted, never thrown.
                val phone = Phone(api)
                phone.signIn(email)
                phone.deleteAccount(email)
            }.onSuccess { note("throwaway account deleted") }
                .onFailure { note("couldn't delete it: ${it.message}") }
            scene.close()
            app.release()
            home.deleteRecursively()
        }
    }
}

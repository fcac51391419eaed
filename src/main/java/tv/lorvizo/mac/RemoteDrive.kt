/*
 * Runs the app's UI with no window, in an off-screen Compose scene, and steers it through a
 * file-based command loop. remoteDrive builds an AppState over a fresh temporary home and renders
 * it into a 1440x880 ImageComposeScene. It then polls dir for a cmd file. Each command is renamed
 * once read, applied either to the scene as input or directly to AppState, and answered in ack. A
 * synthetic clock moves forward with every frame and input event, so scene time does not depend on
 * wall time. The finally block stops playback, signs out, closes the scene, releases the app,
 * cancels coroutines and deletes the temporary home.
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
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openFeedback
import tv.lorvizo.screens.ui.openTitle
import tv.lorvizo.source.SourceConfig

/**
 * Drives the app without a window: each step is read from a `cmd` file in [dir] and its answer is
 * written to `ack` beside it, until a `quit` step.
 */
fun remoteDrive(dir: File, api: String?, given: SourceConfig?) {
    // Everything runs inside runBlocking, so remoteDrive returns only after a quit step or an
    // escaping exception, and only once cleanup has finished.
    runBlocking {
        // This check runs before anything is created, so a non-local api throws
        // IllegalArgumentException out of the call instead of being reported through ack.
        require(api == null || ThisMac.Service.isLocal(api)) { "--remote takes only an account service on this Mac" }
        dir.mkdirs()
        // A new temporary home per run means Local storage and the Logs folder start empty every
        // time; the finally block deletes it.
        val home = Files.createTempDirectory("hq-remote").toFile()
        val log = EventLog(File(home, "Logs"))

        // SupervisorJob keeps one failing child coroutine from cancelling its siblings; the job is
        // cancelled explicitly at shutdown.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), given, true, api)
        // Density(1f) makes one dp equal one pixel, so click, move and scroll coordinates are
        // pixels of the rendered 1440x880 image.
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }

        // Synthetic time in milliseconds; render receives it times 1,000,000 as nanoseconds, and
        // pointer events use it directly as timeMillis.
        var clock = 0L
        val source = Canvas()
        val keys = mapOf(
            "Enter" to Key.Enter, "Escape" to Key.Escape, "Backspace" to Key.Backspace,
            "Tab" to Key.Tab, "Space" to Key.Spacebar, "Left" to Key.DirectionLeft,
            "Right" to Key.DirectionRight, "Up" to Key.DirectionUp, "Down" to Key.DirectionDown,
        )
        // Phone is created only when api is given; without it the phone and signin steps fail with
        // "no --api".
        val phone = api?.let { Phone(it) }

        // Sending apply notifications first lets state changed outside composition, such as by
        // coroutines on Dispatchers.Default, reach the scene before rendering; each frame adds 100
        // ms, so three frames move the clock from 0 to 300.
        fun frame() {
            Snapshot.sendApplyNotifications()
            clock += 100
            scene.render(clock * 1_000_000)
        }

        // Renders about one frame per 100 ms of wall time, so real coroutines and the synthetic
        // clock both progress; idle(150) renders roughly two frames.
        suspend fun idle(ms: Long) {
            val until = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < until) { frame(); delay(100) }
        }

        // Four frames first let pending state and animations settle, moving the clock 400 ms,
        // before the final render is encoded to PNG in dir.
        fun shot(name: String) {
            repeat(4) { frame(); Thread.sleep(60) }
            File(dir, "$name.png").writeBytes(scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        }

        // A move always comes first so hover state matches the point; press and release share one
        // timestamp, and the release reports no buttons held.
        fun pointer(position: Offset, button: PointerButton?) {
            clock += 16
            scene.sendPointerEvent(PointerEventType.Move, position, timeMillis = clock)
            if (button != null) {
                val down = if (button == PointerButton.Secondary) PointerButtons(isSecondaryPressed = true)
                    else PointerButtons(isPrimaryPressed = true)
                scene.sendPointerEvent(PointerEventType.Press, position, timeMillis = clock, buttons = down, button = button)
                scene.sendPointerEvent(PointerEventType.Release, position, timeMillis = clock, buttons = PointerButtons(), button = button)
            }
            frame()
        }

        /** A printable character, as the system translates keystrokes on a real keyboard. */
        fun typed(ch: Char) = KeyEvent(
            Key.Unknown, KeyEventType.Unknown, ch.code, false, false, false, false,
            java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, 0, ch),
        )

        try {
            val cmd = File(dir, "cmd")
            while (true) {
                idle(150)
                // Until a cmd file appears, the loop just keeps rendering frames.
                if (!cmd.isFile) continue
                val line = cmd.readText().trim()
                // Renaming right after reading marks the step consumed, so it runs once and the
                // next cmd can be written; the result of renameTo is not checked.
                cmd.renameTo(File(dir, "cmd.done"))
                val words = line.split(' ')
                // quit leaves the loop without writing an ack.
                if (words[0] == "quit") break
                // Any exception in a step, including a missing word or an unparsable number,
                // becomes "error: message" in the ack instead of ending the loop.
                val out = runCatching {
                    when (words[0]) {
                        "shot" -> { shot(words[1]); "${words[1]}.png" }

                        "key" -> {
                            val key = checkNotNull(keys[words[1]]) { "no key ${words[1]}" }
                            scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
                            scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
                            frame(); "ok"
                        }

                        "type" -> {
                            // Everything after "type " is kept, so spaces in the text survive the
                            // split into words.
                            val text = line.removePrefix("type ")
                            for (ch in text) {
                                // A digit also holds its digit key down around the typed character.
                                val pad = ch.digitToIntOrNull()?.let {
                                    listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
                                           Key.Six, Key.Seven, Key.Eight, Key.Nine)[it]
                                }
                                // For "a7" this sends the typed 'a', then Seven down, the typed
                                // '7' and Seven up, with a frame after each character.
                                pad?.let { scene.sendKeyEvent(KeyEvent(it, KeyEventType.KeyDown)) }
                                scene.sendKeyEvent(typed(ch))
                                pad?.let { scene.sendKeyEvent(KeyEvent(it, KeyEventType.KeyUp)) }
                                frame()
                            }
                            "ok"
                        }

                        "click" -> { pointer(Offset(words[1].toFloat(), words[2].toFloat()), PointerButton.Primary); "ok" }
                        "rclick" -> { pointer(Offset(words[1].toFloat(), words[2].toFloat()), PointerButton.Secondary); "ok" }
                        "move" -> { pointer(Offset(words[1].toFloat(), words[2].toFloat()), null); "ok" }

                        // scroll <x> <y> <delta>: a vertical wheel step at a point.
                        "scroll" -> {
                            // Advances the clock by 16 ms like pointer, so the scroll gets a later
                            // timestamp than the previous event.
                            clock += 16
                            scene.sendPointerEvent(
                                PointerEventType.Scroll, Offset(words[1].toFloat(), words[2].toFloat()),
                                scrollDelta = Offset(0f, words[3].toFloat()), timeMillis = clock,
                            )
                            frame()
                            "ok"
                        }

                        "log" -> log.latest(words.getOrNull(1)?.toInt() ?: 20).joinToString("\n")

                        "wait" -> { idle(words[1].toLong()); "ok" }

                        // phone <a> <b> [text...]: a call made as the phone would make it.
                        "phone" -> {
                            val other = checkNotNull(phone) { "no --api" }
                            // Words after the third are joined with single spaces; "phone a b"
                            // with no more words passes null as the text.
                            other.send(words[1], words[2], words.drop(3).joinToString(" ").ifBlank { null })
                        }

                        // Signs in by device code: the code shown by the app is approved from the phone.
                        "signin" -> {
                            val other = checkNotNull(phone) { "no --api" }
                            // With a third word, that session is used and the second word is
                            // ignored; otherwise signIn takes the second word.
                            if (words.size > 2) other.useSession(words[2]) else other.signIn(words[1])
                            app.signingIn = true
                            frame()
                            // Waits up to 10 s for a pending device code; on timeout pending is
                            // still null and the next line fails with "no code on screen".
                            withTimeoutOrNull(10_000) { while (app.account.pending == null) delay(200) }
                            other.approve(checkNotNull(app.account.pending?.userCode) { "no code on screen" })
                            // withTimeout throws after 20 s if the account never reports signedIn,
                            // turning the step into an error ack.
                            withTimeout(20_000) {
                                while (!app.account.signedIn) { frame(); delay(300) }
                                Unit
                            }
                            app.signedIn()
                            "signed in as ${app.account.saved?.me?.email}; profiles ${app.account.saved?.profiles?.map { it.name }}"
                        }

                        "profile" -> {
                            val saved = app.account.saved
                            // The profile name must match exactly, case included.
                            val profile = saved?.profiles?.firstOrNull { it.name == words[1] }
                                ?: error("no profile ${words[1]}")
                            // The profile is chosen before the who-is-watching step is closed.
                            app.chooseProfile(profile)
                            app.doneWhoIsWatching()
                            "now ${app.account.profile?.name}"
                        }

                        "tracks" -> "audio ${app.player.audioTracks()}; subtitles ${app.player.subtitleTracks()}"
                        "page" -> { open(app, Page.valueOf(words[1])); "ok" }
                        "subtitles" -> { require(ThisMac.Service.isLocal(words[1])) { "subtitles takes only a made-up OpenSubtitles on this Mac" }; app.subtitlesBase = words[1].trimEnd('/'); "ok" }
                        "appkey" -> {
                            val key = checkNotNull(keys[words[1]]) { "no key ${words[1]}" }
                            // Unlike key, this skips the scene and calls app.onKey directly, and
                            // renders no frame afterwards.
                            app.onKey(KeyEvent(key, KeyEventType.KeyDown))
                            app.onKey(KeyEvent(key, KeyEventType.KeyUp))
                            "ok"
                        }
                        "state" -> "watching ${app.watching?.label}; feedback ${app.feedback?.let { it::class.simpleName } ?: "closed"}"
                        "title" -> {
                            val wanted = line.removePrefix("title ")
                            // Scans every vod list in catalog order and takes the first title
                            // containing the text in any case; "title star" matches a title
                            // containing "Star".
                            val movie = app.catalog.vod.value.values.flatten().firstOrNull { it.title.contains(wanted, ignoreCase = true) }
                                ?: error("no title like $wanted")
                            openTitle(app, movie)
                            movie.title
                        }
                        "feedback" -> { app.openFeedback(); frame(); "feedback ${app.feedback?.let { it::class.simpleName }}" }
                        else -> error("unknown step: $line")
                    }
                }.getOrElse { "error: ${it.message}" }
                // ack is overwritten on every step, so the reader can match its first line against
                // the command it wrote.
                File(dir, "ack").writeText("$line\n$out\n")
            }
        } finally {
            // These two calls are wrapped so a failure in one still lets the remaining cleanup
            // run.
            runCatching { app.stopWatching() }
            runCatching { app.account.signOut() }
            scene.close()
            app.release()
            // Cancelling the supervisor job stops every coroutine still running in scope.
            scope.coroutineContext[Job]?.cancel()
            // The home is deleted last, after everything that used it has stopped.
            home.deleteRecursively()
        }
    }
}

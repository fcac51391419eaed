/*
 * Drives the app's Compose UI in an offscreen scene, feeds it synthetic keys and pointer events,
 * and writes PNG screenshots, and separately runs SQL through the wrangler CLI. phase3 builds one
 * AppState and passes that same object to every ImageComposeScene it creates, so whatever state it
 * holds carries across scene swaps. Its local helpers share a hand-advanced clock and a mutable
 * scene variable: pointer and shot move the clock forward, and fresh swaps the scene in place.
 * d1sql starts npx in the given directory, merges stderr into stdout, and throws with that output
 * when the exit code is non-zero.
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState

// Phase 3 run: drives the app in an offscreen scene with keys and pointer events and saves screenshots.
fun phase3(dir: File, server: String, api: String, d1: File?) {
    runBlocking {
        dir.mkdirs()
        val log = EventLog()
        val app = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), log, VlcPlayer(),
            Local(Files.createTempDirectory("hq-phase3").toFile()), SourceConfig.Xtream(server, "demo", "demo"), true, api)
        // Fake time in milliseconds, shared by pointer events and rendering; render takes
        // nanoseconds, hence the multiplication by 1_000_000, and every helper only ever adds to
        // it.
        var clock = 0L
        var scene = ImageComposeScene(1280, 720, density = Density(1f)) {
            App(app) { }
        }

        fun note(s: String) { log.add("phase3: $s") }

        // Lets the scene settle for a few frames, then saves the current frame as <name>.png.
        fun shot(name: String, frames: Int = 6) {
            // Each frame flushes snapshot apply notifications so state written outside composition
            // is seen, sleeps 60 ms of real time so background coroutines can progress, then
            // advances the scene clock by 100 ms; with the default 6 frames the clock moves 600 ms
            // before the saved frame.
            repeat(frames) {
                Snapshot.sendApplyNotifications()
                Thread.sleep(60)
                clock += 100
                scene.render(clock * 1_000_000)
            }
            // This extra render produces the saved image, and writeBytes replaces any earlier file
            // of the same name.
            val img = scene.render(clock * 1_000_000)
            File(dir, "$name.png").writeBytes(
                img.encodeToData(EncodedImageFormat.PNG)!!.bytes
            )
            note("picture $name.png")
        }

        fun pointer(type: PointerEventType, at: Offset,
                    button: PointerButton? = null) {
            // Buttons count as pressed only on a Press event, so a Release carries the button with
            // nothing held, and a call with no button sends an empty set.
            val buttons = when {
                button == PointerButton.Primary -> PointerButtons(isPrimaryPressed = type == PointerEventType.Press)
                button == PointerButton.Secondary -> PointerButtons(isSecondaryPressed = type == PointerEventType.Press)
                else -> PointerButtons()
            }
            // Each event is stamped 16 ms after the previous one, so the scene never sees two
            // events with the same or falling timestamps.
            clock += 16
            scene.sendPointerEvent(
                eventType = type,
                position = at,
                timeMillis = clock,
                buttons = buttons,
                button = button
            )
        }

        fun click(at: Offset, button: PointerButton = PointerButton.Primary) {
            pointer(PointerEventType.Move, at)
            pointer(PointerEventType.Press, at, button)
            pointer(PointerEventType.Release, at, button)
        }

        // Replaces the current scene with a new one of the given size showing the app.
        fun fresh(w: Int, h: Int) {
            // The old scene is closed before the reassignment because the variable is the only
            // handle to it; the new scene starts a fresh composition over the same AppState.
            scene.close()
            scene = ImageComposeScene(w, h, density = Density(1f)) {
                App(app) { }
            }
        }

        val xtreamConfig = { user: String ->
            "{\"type\":\"xtream\",\"server\":\"" + server + "\",\"username\":\"" + user +
                "\",\"password\":\"demo\",\"userAgent\":\"\"}"
        }

        // Sends only KeyDown with no KeyUp and goes straight to the app's handler rather than
        // through the scene; the result says whether the app consumed the key.
        fun key(k: Long): Boolean =
            app.onKey(KeyEvent(Key(k), KeyEventType.KeyDown))

        suspend fun playing(): LiveSession.Status? =
            withTimeoutOrNull(25_000) {
                app.live.status.first { it is LiveSession.Status.Playing || it is LiveSession.Status.Failed }
            }

        // Every step below runs in order on the same AppState, so a step's starting point depends
        // on what earlier steps left behind.
        try {
            // ---- B: logos on the group tile ----
            note("B — B")
            delay(4_000) // let the logos load
            shot("B")

            // A Move to the point comes before the press so hover can be captured on its own
            // before anything is clicked.
            pointer(PointerEventType.Move, Offset(300f, 300f)); delay(150)
            shot("B1_hovered")

            pointer(PointerEventType.Press, Offset(300f, 300f), PointerButton.Primary)
            pointer(PointerEventType.Release, Offset(300f, 300f), PointerButton.Primary)
            delay(600)
            shot("B2_preselected")

            // Here the pointer arrives through an Enter event at the new position instead of a
            // Move.
            pointer(PointerEventType.Enter, Offset(950f, 300f))
            delay(150)
            shot("B3_hovered_big")

            pointer(PointerEventType.Press, Offset(950f, 300f), PointerButton.Primary)
            pointer(PointerEventType.Release, Offset(950f, 300f), PointerButton.Primary)
            delay(800)
            shot("B4_opened")

            // ---- C: pre-select feedback, clicked (Enter) then not-clicked (hover) ----
            note("C — C")
            fresh(1280, 720); delay(2500)
            // C1 and C2 follow the same key path, two steps right, and differ only in whether
            // Enter is pressed or the pointer enters at (500, 300).
            repeat(2) { key(Key.DirectionRight.keyCode) }
            key(Key.Enter.keyCode)
            delay(600)
            shot("C1_clicked_large")

            fresh(1280, 720); delay(2500)
            repeat(2) { key(Key.DirectionRight.keyCode) }
            pointer(PointerEventType.Enter, Offset(500f, 300f))
            delay(600)
            shot("C2_hover_midsize")

            // ---- D: overlay sizing, overlay up vs closed (Escape) ----
            note("D — D")
            fresh(1280, 720); delay(2500)
            key(Key.Enter.keyCode)
            delay(4000)
            shot("D1_overlay_up")
            key(Key.Escape.keyCode)
            delay(600)
            shot("D2_closed")

            // ---- E: rollback fires to previous under the cursor (Xtream 4319, broken ch) ----
            note("E — E")
            fresh(1280, 720); delay(2500)
            key(Key.DirectionRight.keyCode)
            key(Key.Enter.keyCode) // in group -> tiles
            app.back()              // back to the group box
            key(Key.DirectionDown.keyCode) // group -> provider
            key(Key.Enter.keyCode) // provider -> channels
            repeat(5) { key(Key.DirectionDown.keyCode) } // 4319's slot (broken)
            shot("E1_selected_broken")
            key(Key.Enter.keyCode) // tries to play -> fails -> rollback
            delay(8_000)
            shot("E2_after_rollback")

            // Does the same as fresh(1280, 720), and the shot follows with no delay, only its 6
            // settling frames.
            scene.close()
            scene = ImageComposeScene(1280, 720, density = Density(1f)) {
                App(app) { }
            }
            shot("main-ui")
            note("all phase-3 screenshots saved")
        } finally {
            // Closes whichever scene is current at the time, since scene is reassigned by fresh
            // and the final rebuild.
            scene.close()
        }
    }
}

/** runs one statement against the local wrangler D1 and fails with its output on a non-zero exit. */
fun d1sql(apiDir: File, sql: String) {
    val p = ProcessBuilder(
        "npx", "wrangler", "d1", "execute", "lorvizo", "--local",
        "-c", "wrangler.jsonc", "--persist-to", "../.wrangler-state", "--command", sql,
    ).directory(apiDir).redirectErrorStream(true).start()
    // All output is read before waiting, so a full output pipe cannot stall the child while this
    // side blocks in waitFor.
    val out = p.inputStream.bufferedReader().readText()
    // On a non-zero exit, check throws IllegalStateException with "d1: " followed by the combined
    // output.
    check(p.waitFor() == 0) { "d1: $out" }
}

/*
 * Drives the app headlessly through an offscreen Compose scene to test starting a film while a
 * live channel's stop is held open. The entry function waits for the catalogue, plays a named
 * channel, then plays it again with a block that suspends until cancelled and then waits in its
 * cleanup on a shared deferred, keeping the live stop pending. It starts the film in that window,
 * checks playback against the expected outcome, releases the stop, and measures position and
 * displayed pictures. The helpers share a virtual clock that moves 100 ms per rendered frame, poll
 * conditions for up to 30 seconds, and write screenshots and a report.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/**
 * Starts a film while a live channel's stop is still pending, then checks whether
 * the film ends up stopped or playing, as [expect] says.
 */
fun liveFilmDrive(dir: File, server: String, expect: String): Nothing = runBlocking {
    // Each precondition throws IllegalArgumentException before any file or scene is created.
    require(ThisMac.Service.isLocal(server))
    require(System.getenv("LORVIZO_SILENT") == "1")
    require(expect == "stopped" || expect == "playing")
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-livefilm").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(
        MacPlatform,
        scope,
        log,
        VlcPlayer(),
        Local(home),
        SourceConfig.Xtream(server, "demo", "demo"),
        true
    )
    val scene = ImageComposeScene(width = 1440, height = 880, density = Density(1f)) { App(app) {} }
    val releaseStop = CompletableDeferred<Unit>()
    val report = File(dir, "livefilm.log").apply { writeText("") }
    // Virtual frame time in milliseconds, shared by every render helper so frame timestamps keep
    // increasing.
    val clock = Ref.LongRef()

    fun finish() {
        // Completing the held stop first lets the blocked cleanup block finish; its NonCancellable
        // wait would otherwise never end.
        releaseStop.complete(Unit)
        File(dir, "events.log").writeText(log.latest(200).joinToString("\n"))
        scene.close()
        app.release()
        scope.cancel()
    }

    try {
        app.askingTerms = false
        until(clock, scene, "catalogue") {
            app.catalog.state.value is Catalog.State.Ready && app.catalog.vod.value.values.flatten().any { it.kind == VodKind.Movie }
        }
        idle(clock, scene, 9_500)
        val channel = (app.catalog.state.value as Catalog.State.Ready).channels.first { it.name == "Demo Four" }
        val film = app.catalog.vod.value.values.flatten().first { it.kind == VodKind.Movie }
        app.play(channel)
        until(clock, scene, "live picture") {
            app.live.status.value is LiveSession.Status.Playing && app.player.playing()
        }
        note(report, "live: playing=${app.player.playing()}")
        shot(dir, scene, clock, "live")

        val resolving = CompletableDeferred<Unit>()
        val cancelling = CompletableDeferred<Unit>()
        // The block marks that resolving began, suspends until cancelled, then in a NonCancellable
        // section signals cancelling and waits for releaseStop, holding the live stop open.
        app.live.play(channel, {
            resolving.complete(Unit)
            try {
                awaitCancellation()
            } finally {
                withContext(NonCancellable) {
                    cancelling.complete(Unit)
                    releaseStop.await()
                }
            }
        })
        withTimeout(10_000) { resolving.await() }
        app.playTitle(film, 0L)
        // Waiting here confirms the film request cancelled the live block before playback is
        // inspected.
        withTimeout(10_000) { cancelling.await() }
        idle(clock, scene, 4_000)
        val pending = app.player.playing()
        note(report, "film while live stop pending: playing=$pending position=${app.player.position()}")
        // Playing during the pending stop is required exactly when expect is "stopped" and
        // rejected when it is "playing".
        check(pending == (expect == "stopped")) { "Unexpected playback while live stop pending" }
        releaseStop.complete(Unit)
        until(clock, scene, "live stop complete") { app.live.status.value is LiveSession.Status.Idle }
        if (expect == "playing") until(clock, scene, "film picture") { app.player.playing() }
        idle(clock, scene, 2_000)
        val first = app.player.position()
        // Missing stats count as zero pictures.
        val pictures = app.player.stats()?.displayedPictures ?: 0
        idle(clock, scene, 2_000)
        val last = app.player.position()
        val morePictures = app.player.stats()?.displayedPictures ?: 0
        val playing = app.player.playing()
        shot(dir, scene, clock, "film-after-live-stop")
        note(report, "film after live stop: playing=$playing position=$first->$last pictures=$pictures->$morePictures")
        // For "playing", both position and picture count must rise across the two seconds;
        // otherwise the player must be idle with an unchanged position.
        check(
            if (expect == "playing") playing && last > first && morePictures > pictures
            else !playing && last == first
        )
        note(report, "PASS: expected $expect")
    } catch (e: Throwable) {
        // Cleans up and rethrows, so a failure never reaches exitProcess(0).
        finish()
        throw e
    }
    finish()
    exitProcess(0)
}

private fun note(report: File, text: String) {
    println(text)
    report.appendText(text + "\n")
}

private fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
    // Applies pending snapshot state so changes made on other threads reach the composition before
    // rendering.
    Snapshot.sendApplyNotifications()
    clock.element += 100
    // After three calls the clock is 300, so the scene renders at 300,000,000 ns.
    scene.render(clock.element * 1_000_000)
}

private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
    // Bounded by wall time, so 2,000 ms gives about twenty frames regardless of render cost.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        frame(clock, scene)
        delay(100)
    }
}

private suspend fun until(
    clock: Ref.LongRef,
    scene: ImageComposeScene,
    description: String,
    condition: () -> Boolean
) {
    val end = System.currentTimeMillis() + 30_000
    // The condition is polled roughly every 100 ms.
    while (!condition() && System.currentTimeMillis() < end) idle(clock, scene, 100)
    // Checking once more lets a condition that became true at the deadline still pass.
    check(condition()) { "Timed out: $description" }
}

private fun shot(dir: File, scene: ImageComposeScene, clock: Ref.LongRef, name: String) {
    frame(clock, scene)
    // The PNG is rendered at the same timestamp as the frame just drawn; the non-null assertion
    // throws if encoding fails.
    File(dir, "$name.png").writeBytes(
        scene.render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes
    )
}

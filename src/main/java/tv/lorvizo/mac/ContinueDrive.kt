/*
 * Drives the desktop app headlessly against a service on this Mac: it builds an AppState in a
 * throwaway home folder and renders its UI into an off-screen 1440x880 scene. It signs in by
 * having a Phone approve the device code the app shows. Once the catalog is ready, it saves a PNG
 * of the home screen, polls sync until an unwatched episode 6 appears, and saves a second PNG.
 * Cleanup runs whether or not the steps fail, and any failure is rethrown only after the temporary
 * home is deleted.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.continueCards
import tv.lorvizo.screens.ui.open
import java.io.File
import java.nio.file.Files

/**
 * Runs `--continuewatching`: signs in through the phone-shaped service handle,
 * then takes pictures of the home screen before and after an unwatched
 * episode 6 shows up in the library.
 */
fun continueDrive(dir: File, email: String, api: String) {
    require(ThisMac.Service.isLocal(api)) {
        "--continuewatching runs only against a service on this Mac"
    }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-continue").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(
        MacPlatform,
        scope,
        log,
        VlcPlayer(),
        Local(home),
        null,
        true,
        api,
    )

    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
    var clock = 0L
    // Each frame first flushes pending snapshot state changes, then advances a fake clock by 100
    // ms; render takes nanoseconds, so the third frame renders at 300,000,000.
    fun frame() {
        Snapshot.sendApplyNotifications()
        clock += 100
        scene.render(clock * 1_000_000)
    }
    fun note(s: String) { log.add("continue: $s"); println("continue: $s") }
    fun shot(name: String) {
        // Six frames with short sleeps let recomposition and layout settle before capture; the
        // final render reuses the current clock, so it adds no time.
        repeat(6) { frame(); Thread.sleep(60) }
        scene.render(clock * 1_000_000)
            .encodeToData(EncodedImageFormat.PNG)!!
            .bytes.also { File(dir, "$name.png").writeBytes(it) }
        note("picture $name.png")
    }
    fun places() = app.library.places()
        .filter { it.type == "episode" }
        .joinToString { "S${it.season}E${it.episode} " +
            (if (it.watched) "watched" else if (it.waiting) "waiting" else "${it.positionMs / 1000}s") }
    fun cards() = continueCards(app, null)
        .map { "${it.item.title} · S${it.season} · E${it.episode}" }

    val phone = Phone(api)
    var failure: Throwable? = null
    runBlocking {
        try {
            // The phone signs in and approves the code shown on screen.
            phone.signIn(email)
            app.signingIn = true
            frame()
            // The pending value appears once the app has asked the service for a sign-in code; if
            // it is still missing after ten seconds, the next line throws.
            withTimeoutOrNull(10_000) { while (app.account.pending == null) delay(200) }
            val code = app.account.pending?.userCode ?: error("no code on screen")
            phone.approve(code)
            withTimeout(20_000) {
                while (!app.account.signedIn) delay(300)
            }
            app.doneWhoIsWatching()
            withTimeout(30_000) { app.catalog.state.first { it is Catalog.State.Ready } }
            app.account.sync()
            open(app, Page.Home)
            note("places: ${places()}")
            note("Continue Watching: ${cards()}")
            shot("01-home-moved-past")

            // Wait up to two minutes for an unwatched episode 6, syncing every five seconds.
            withTimeoutOrNull(120_000) {
                while (app.library.places()
                        .none { it.type == "episode" && !it.watched && !it.waiting && it.episode == 6 }
                ) {
                    delay(5_000); app.account.sync()
                }
                Unit
            }
            note("places: ${places()}")
            note("Continue Watching: ${cards()}")
            shot("02-home-next-started")
        } catch (e: Throwable) {
            // The failure is caught here so that signing out and closing the scene still happen;
            // rethrowing waits until after cleanup.
            failure = e
        }
        // runCatching keeps a sign-out error from masking the earlier failure.
        runCatching { app.signOut() }
        delay(1000)
        scene.close()
        app.release()
        // Stop anything still running in the app's scope.
        scope.coroutineContext[Job]?.cancel()
    }
    home.deleteRecursively()
    failure?.let { throw it }
}

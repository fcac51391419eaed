/*
 * Drives the Compose UI headlessly through one sign-in session, with a phone client approving the
 * device code and an external `go` file setting the start time. The function builds an AppState on
 * a throwaway home directory and renders it into an offscreen ImageComposeScene. Time advances
 * through a LongRef clock shared by idle and frame. Cleanup, log export and deletion of the temp
 * home run after either success or a caught failure, and the failure is rethrown only at the end.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page

/**
 * Runs one signed-in session against a service on this Mac: waits for a `go` file in [dir],
 * signs in through the phone, opens Movies, lets the scene render for a while, signs out and
 * writes the collected event log to `mac-events.txt` in [dir].
 */
fun sharedSessionDrive(dir: File, api: String, email: String) {
    runBlocking {
        require(ThisMac.Service.isLocal(api)) { "--sharedsession runs only against a service on this Mac" }
        dir.mkdirs()

        // Local data and logs live here and are deleted at the end, so only mac-events.txt
        // survives the run.
        val home = Files.createTempDirectory("hq-shared").toFile()
        val log = EventLog(File(home, "Logs"))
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
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
        // Starts at 0 and frame adds 100 each call, so the third frame renders at scene time 300
        // ms, which is 300_000_000 ns.
        val clock = Ref.LongRef()
        val phone = Phone(api)

        fun note(s: String) {
            log.add("sharedsession: $s")
            println("sharedsession: $s")
        }

        var died: Throwable? = null
        try {
            phone.signIn(email)
            note("waiting for ${File(dir, "go")}")
            // No timeout: the drive waits here until another process creates the file.
            while (!File(dir, "go").exists()) delay(50)

            val start = app.account.start()
            phone.approve(start.userCode)
            val deadline = System.currentTimeMillis() + 20_000
            // Ends when poll succeeds or after 20 s, and signedIn() runs either way, so the next
            // note shows the real outcome.
            while (!app.account.poll(start) && System.currentTimeMillis() < deadline) delay(200)
            app.signedIn()
            app.account.saved?.profiles?.firstOrNull()?.let { app.chooseProfile(it) }
            app.whosWatching = false
            app.page = Page.Movies
            note("signed in: ${app.account.signedIn}; Movies open")
            // Scene time gains 100 ms per frame however long rendering takes, so it can fall
            // behind the 30 s of wall time.
            clock.idle(scene, 30_000L)
            note("movies: ${app.catalog.vodCategories.value.size} categories")
            runCatching { app.account.signOut() }
        } catch (t: Throwable) {
            died = t
            // Swallows a sign-out error so that the original failure is kept.
            runCatching { app.account.signOut() }
        }

        scene.close()
        app.release()
        // If Logs is absent, listFiles gives null and the export is empty.
        val logText = File(home, "Logs").listFiles()
            ?.sortedBy { it.name }
            ?.joinToString("") { it.readText() }
            .orEmpty()
        File(dir, "mac-events.txt").writeText(logText)
        home.deleteRecursively()
        if (died != null) throw died
    }
}

private suspend fun Ref.LongRef.idle(scene: ImageComposeScene, timeMs: Long) {
    val until = System.currentTimeMillis() + timeMs
    while (System.currentTimeMillis() < until) {
        frame(scene)
        delay(100)
    }
}

// Advances the scene clock by 100 ms and renders one frame at that time (in nanoseconds).
private fun Ref.LongRef.frame(scene: ImageComposeScene) {
    // Pushes pending snapshot changes made by coroutines so the render sees them.
    Snapshot.sendApplyNotifications()
    element += 100L
    scene.render(element * 1_000_000L)
}

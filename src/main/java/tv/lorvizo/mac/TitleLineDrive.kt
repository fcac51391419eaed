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
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.VodRoute
import tv.lorvizo.screens.ui.continueCards
import tv.lorvizo.source.VodKind

/// Renders the shared app to PNG files.
///
/// Signs in against a service on this Mac, loads the catalog, then renders the
/// shared App at the series page and, if Continue Watching holds a programme,
/// at its details view, and writes a picture of each into [dir]. Each page is
/// rendered at two window sizes: 1440×880 and 960×700.
internal fun titleLineDrive(dir: File, api: String, email: String) = runBlocking<Unit> {
    require(ThisMac.Service.isLocal(api)) { "--titleline runs only against a service on this Mac" }
    dir.mkdirs()
    // A fresh home directory and log for this run; the directory is removed at the end.
    val home = Files.createTempDirectory("hq-titleline").toFile()
    val log = EventLog(File(home, "Logs"))
    fun note(s: String) { log.add("titleline: $s"); println("titleline: $s") }

    val phone = Phone(api)
    phone.signIn(email)
    var app: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default
        )
        // Stored in app so cleanup can sign out and release it even if a later step throws.
        val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api).also { app = it }
        val auth = a.account.start()
        phone.approve(auth.userCode)
        val until = System.currentTimeMillis() + 20_000
        // Polls every 200 ms for at most 20 s; once the deadline passes the run carries on.
        while (!a.account.poll(auth) && System.currentTimeMillis() < until) delay(200)
        a.signedIn()
        a.account.sync()
        a.playlistChanged()
        a.account.saved?.profiles?.firstOrNull()?.let { a.chooseProfile(it) }
        a.whosWatching = false

        // Two window sizes.
        for ((width, height) in listOf(1440 to 880, 960 to 700)) {
            val scene = ImageComposeScene(
                width, height, Density(1f),
                content = { App(a) {} },
            ).also { shown = it }
            var clock = 0L
            fun frame() {
                // Pushes state written outside composition, such as page and route changes, to the
                // scene before it draws.
                Snapshot.sendApplyNotifications()
                // render takes nanoseconds: each frame moves the clock 100 ms ahead, so the third
                // frame renders at 300_000_000.
                clock += 100; scene.render(clock * 1_000_000)
            }
            suspend fun idle(ms: Long) {
                val t = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < t) { frame(); delay(100) }
            }
            fun shot(name: String) {
                // Four extra frames let pending recomposition settle before capture; this blocks
                // the thread rather than suspending.
                repeat(4) { frame(); Thread.sleep(60) }
                // For example series-1440.png and series-960.png.
                val f = File(dir, "$name-$width.png")
                // Renders again at the same clock without advancing time; a failed encode throws
                // and goes through the cleanup path.
                val data = scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
                f.writeBytes(data.bytes); note("picture $name-$width.png")
            }

            // The catalog loads in the background; wait until it is Ready with
            // entries, or until a deadline passes.
            val ready = System.currentTimeMillis() + 120_000
            while ((a.catalog.state.value !is Catalog.State.Ready ||
                    a.catalog.vod.value.isEmpty()) && System.currentTimeMillis() < ready)
                idle(500)
            // Series page first, then the details view of the first Continue
            // Watching card, if there is one. Route and overlay are reset first.
            a.page = Page.Series
            a.seriesRoute = null; a.whosWatching = false
            idle(9500)
            shot("series")
            val resume = continueCards(a, VodKind.Series).firstOrNull()
            note("Continue Watching: ${resume?.item?.title} (${resume?.item?.genres})")
            if (resume != null) {
                a.seriesRoute = VodRoute.Details(resume.item)
                idle(2500)
                shot("details")
            }
            scene.close()
        }
        // Each step runs in runCatching, so a failed sign-out still leaves release and deletion to
        // run.
        runCatching { app?.account?.signOut() }; runCatching { app?.release() }; home.deleteRecursively()
    } catch (th: Throwable) {
        // Clean up, then pass the failure on.
        runCatching { shown?.close() }
        runCatching { app?.account?.signOut() }; runCatching { app?.release() }; home.deleteRecursively()
        throw th
    }
}

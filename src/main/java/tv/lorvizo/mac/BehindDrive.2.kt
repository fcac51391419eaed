package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.io.File
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceChannel

/**
 * Drives the app headlessly against [portal]: waits for the catalog and the
 * guide, plays [d1] and a live channel, then polls the account until the
 * device start is confirmed.
 */
fun behindDrive(dir: File, portal: String, api: String?, d1: File?) {
    runBlocking {
        val app = AppState(dir, portal, api)
        val scene = ImageComposeScene(width = 1280, height = 720) { app.Content() }
        var clock = 0L

        // Advances the scene clock by [ms] and renders a frame at the new time.
        suspend fun idle(ms: Long) {
            clock += ms
            // The scene clock is in nanoseconds, so milliseconds are scaled by 1_000_000; two
            // idle(300) calls render at 600_000_000.
            scene.render(clock * 1_000_000L)
            yield()
        }

        // This wait has no time limit.
        withContext(Dispatchers.Default) {
            app.catalog.state.first { it is Catalog.State.Ready }
        }

        // Throws if the ready catalog has no channels.
        val channel: SourceChannel = app.catalog.channels.first()

        fun before() = app.guide.before(channel)

        // Keeps rendering until the guide has an entry before now on the channel.
        withContext(Dispatchers.Default) {
            while (before() == null) {
                idle(300L)
            }
        }

        if (d1 != null) {
            app.vod.play(d1)
            withContext(Dispatchers.Default) {
                // Failed also ends the wait, so a failed playback does not stop the drive.
                app.vod.status.first { it is VodSession.Status.Playing || it is VodSession.Status.Failed }
            }
        }

        app.live.play(channel)
        withContext(Dispatchers.Default) {
            app.live.status.first { it is LiveSession.Status.Playing || it is LiveSession.Status.Failed }
        }

        // Restarts the channel that is already playing, then waits again for it to play or fail.
        app.live.restart()
        withContext(Dispatchers.Default) {
            app.live.status.first { it is LiveSession.Status.Playing || it is LiveSession.Status.Failed }
        }

        val start: DeviceStart = app.account.start()
        // Polls once, then once per idle second until the account confirms.
        withContext(Dispatchers.Default) {
            while (!app.account.poll(start)) {
                idle(1000L)
            }
        }

        scene.close()
    }
}

package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.screens.ui.AppState
import java.io.File

/** Drives the scene frame by frame, waits without letting the clock stall, and photographs a screen. */
internal class Driving(
    val a: AppState,
    val scope: CoroutineScope,
    val scene: ImageComposeScene,
    val dir: File,
    val home: File,
    val note: (String) -> Unit,
) {
    /**
     * Scene time in ms, advanced only by frame(), independent of wall time.
     */
    private var clock = 0L

    /** Render one frame, advancing the scene clock by 100 ms */
    fun frame() {
        // Flush state writes made outside composition so this frame sees them.
        Snapshot.sendApplyNotifications()
        clock += 100
        // render takes nanoseconds: clock 300 ms becomes 300_000_000.
        scene.render(clock * 1_000_000)
    }

    /** Keep rendering frames for [ms] of wall-clock time */
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            frame()
            delay(100)
        }
    }

    /** Wait up to [ms] for a condition, drawing as it goes */
    suspend fun until(ms: Long, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Rechecked after the deadline so a condition met during the last wait still counts.
        while (!what() && System.currentTimeMillis() < end) idle(250)
        return what()
    }

    /** Photograph the screen to a PNG */
    fun shot(name: String) {
        // Frames with real pauses let pending work settle; the final render reuses this clock.
        repeat(4) {
            frame()
            Thread.sleep(60)
        }
        File(dir, "$name.png")
            .writeBytes(
                scene
                    .render(clock * 1_000_000)
                    .encodeToData(EncodedImageFormat.PNG)!!
                    .bytes,
            )
        note("picture $name.png")
    }

    /** The contents of every file in the logs folder, in name order */
    fun events(): String =
        File(home, "Logs")
            .listFiles()
            .orEmpty()
            .sortedBy { it.name }
            .joinToString("") { it.readText() }
}

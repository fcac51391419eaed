package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import java.io.File
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.HomeMotion
import tv.lorvizo.screens.ui.HomeStart

/** The app's settings kept outside it: system properties. */
object Settings {
    /** The home-start app's folder; blank for a fresh one in this run. */
    const val KEY_HOME = HomeStart.HOME_PROPERTY
}

fun fail(message: String): Nothing = throw IllegalStateException(message)

/** Waits (polling every 100 ms, [timeoutMs] at most) until [condition] holds. */
fun waitUntil(label: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        Snapshot.sendApplyNotifications()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("HOME-START: no $label in ${timeoutMs / 1000} s")
        Thread.sleep(100)
    }
}

/**
 * Frames a drive steps through: each waits its duration (ms) and moves the Home's motion clock on by
 * its tick (ns); there are as many frames as both lists have. [next] is null once they ran out, and
 * the clock starts again after that.
 */
class FrameClock(private val durationsMs: List<Long>, private val ticksNanos: List<Number>) {
    private var at = 0

    fun next(): Long? {
        if (at >= minOf(durationsMs.size, ticksNanos.size)) {
            at = 0
            return null
        }
        Thread.sleep(durationsMs[at])
        val tick = ticksNanos[at++].toLong()
        HomeMotion.advance(tick)
        return tick
    }
}

/** A picture's pixels (RGBA, unpremultiplied); equal pictures have equal pixels. */
class LorviZoImage(val width: Int, val height: Int, private val pixels: ByteArray) {
    override fun equals(other: Any?) =
        other is LorviZoImage && other.width == width && other.height == height && other.pixels.contentEquals(pixels)

    override fun hashCode() = pixels.contentHashCode()

    /** How many pixels differ from [other] (of the same size). */
    fun pixelDifferenceCount(other: LorviZoImage): Int {
        require(other.width == width && other.height == height) { "${width}x$height against ${other.width}x${other.height}" }
        return (0 until width * height).count { p -> (0 until 4).any { pixels[p * 4 + it] != other.pixels[p * 4 + it] } }
    }

    fun png(): ByteArray = Image.makeRaster(info(width, height), pixels, width * 4).encodeToData(EncodedImageFormat.PNG)!!.bytes

    companion object {
        private fun info(w: Int, h: Int) = ImageInfo.makeN32(w, h, ColorAlphaType.UNPREMUL)

        /** [image]'s pixels inside [rect] (all of it when null). */
        fun of(image: Image, rect: Rect?): LorviZoImage {
            val x = (rect?.left?.roundToInt() ?: 0).coerceIn(0, image.width - 1)
            val y = (rect?.top?.roundToInt() ?: 0).coerceIn(0, image.height - 1)
            val w = (rect?.width?.roundToInt() ?: image.width).coerceIn(1, image.width - x)
            val h = (rect?.height?.roundToInt() ?: image.height).coerceIn(1, image.height - y)
            val bitmap = Bitmap().apply { allocPixels(info(w, h)) }
            check(image.readPixels(bitmap, x, y)) { "could not read the picture" }
            return LorviZoImage(w, h, bitmap.readPixels()!!)
        }
    }
}

/** Pictures of the Home a drive isolated, drawn off screen at the Home's motion time. */
object LorviZoShot {
    const val WIDTH = 1280
    const val HEIGHT = 960
    private var scene: ImageComposeScene? = null
    private var of: AppState? = null

    fun image(rect: Rect? = null): LorviZoImage {
        val app = HomeStart.driven ?: error("no Home isolated for pictures")
        var shot: LorviZoImage? = null
        // On the window's thread, where the app's state changes are applied.
        SwingUtilities.invokeAndWait {
            if (of !== app) {
                scene?.close()
                scene = ImageComposeScene(WIDTH, HEIGHT, Density(1f)) { App(app) {} }
                of = app
            }
            Snapshot.sendApplyNotifications()
            shot = LorviZoImage.of(scene!!.render(HomeMotion.now), rect)
        }
        return shot!!
    }
}

/** Keeps a drive's [frames] in [dir] as name-1.png, name-2.png, … */
fun saveFrames(dir: File, name: String, frames: Array<LorviZoImage>) {
    dir.mkdirs()
    frames.forEachIndexed { i, frame -> File(dir, "$name-${i + 1}.png").writeBytes(frame.png()) }
}

/** Whether the two areas share any pixel. */
fun Rect.intersects(other: Rect) = overlaps(other)

package tv.lorvizo.mac.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import tv.lorvizo.mac.vlc.LibVlc

/**
 * Receives decoded video straight from libvlc's memory and exposes it as Compose images.
 *
 * libvlc decodes into bitmaps we allocated, we hand it their addresses, and we repaint
 * when told. RV32 on little-endian is the BGRA layout Skia names BGRA_8888.
 */
class FrameSink {
    // The two bitmaps swap under this lock, so a draw reads a frame that is whole, never half.
    private val lock = Any()
    private var front: Bitmap? = null

    /** Where libvlc decodes the next frame, then traded into [front]. */
    private var back: Bitmap? = null

    /** Read on the decode thread each frame, so it has to be safely visible there. */
    @Volatile private var backPixels = 0L

    /** Only touched under [lock]. */
    private var frontPixels = 0L

    @Volatile var width = 0; private set

    @Volatile var height = 0; private set

    /** The stream's display aspect, width ÷ height; 0 while unknown. */
    @Volatile var aspect = 0f

    /** Bumped whenever the picture changes, so composition repaints. */
    val frames: MutableLongState = mutableLongStateOf(0L)

    /**
     * Kept apart from delivered so clear() can force a repaint without counting a frame.
     */
    val version = AtomicLong()

    /** Frames handed over by libvlc. */
    val delivered = AtomicLong()

    /** Diagnostic: frames turned into images for drawing. */
    val drawn = AtomicLong()

    // The last image made, reused until a newer frame is delivered.
    private var image: Image? = null
    /**
     * No delivered count is -1, so the first latest() call with a frame always builds an image.
     */
    private var imageOf = -1L

    val format = LibVlc.FormatCallback { _, chroma, w, h, pitches, lines ->
        val width = w.getInt(0)
        val height = h.getInt(0)
        // chroma is a four-byte code; RV32 replaces whatever libvlc proposed.
        chroma.write(0, "RV32".toByteArray(), 0, 4)
        // Four bytes per RV32 pixel, so a 1920-wide frame has 7680-byte rows.
        pitches.setInt(0, width * 4)
        lines.setInt(0, height)
        // Reallocating both bitmaps under the lock keeps display() and latest() from touching a
        // bitmap while it is closed and replaced.
        synchronized(lock) {
            val info = ImageInfo(
                width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE
            )
            front?.close(); back?.close()
            front = Bitmap().also { it.allocPixels(info) }
            back = Bitmap().also { it.allocPixels(info) }
            frontPixels = pixelsOf(front!!)
            backPixels = pixelsOf(back!!)
            this.width = width
            this.height = height
        }

        // One picture buffer, the back bitmap handed out in lockPicture.
        1
    }

    val cleanup = LibVlc.CleanupCallback {
        // Nothing to do here; the bitmaps are freed in release().
    }

    // Hands libvlc the back buffer to decode into.
    val lockPicture = LibVlc.LockCallback { _, planes ->
        planes.setPointer(0, Pointer(backPixels))

        null
    }

    val display = LibVlc.DisplayCallback { _, _ ->
        synchronized(lock) {
            // Nothing to swap before the format is set up or after release.
            val written = back ?: return@synchronized
            written.notifyPixelsChanged()
            back = front
            front = written

            // The addresses swap with the bitmaps, so backPixels always points into the current
            // back bitmap.
            val p = backPixels
            backPixels = frontPixels
            frontPixels = p
        }

        delivered.incrementAndGet()
        // Only counted here: the picture copies the count into [frames] on its frame clock, so no state is
        // written from the decode thread (a scene drawn off the event thread would race the apply notifications).
        version.incrementAndGet()
    }

    /** The [delivered] count when the picture was dropped; frames up to it aren't shown. */
    @Volatile private var clearedAt = 0L

    /** Lets go of the last frame so the surface can't show it until a new one is delivered. */
    fun clear() {
        // latest() returns null until delivered grows past this count.
        clearedAt = delivered.get()
        version.incrementAndGet()
        aspect = 0f
    }

    // The address of the bitmap's pixel memory.
    private fun pixelsOf(bitmap: Bitmap): Long {
        val p = bitmap.peekPixels()!!
        val addr = p.addr
        p.close()
        return addr
    }

    /** Null until there is a whole frame to show. */
    fun latest(): Image? {
        val done = delivered.get()

        // Nothing new since clear().
        if (done <= clearedAt) return null

        // No new frame since the last call, so the cached image is reused.
        if (done == imageOf) return image

        // Built under the lock so a swap can't happen while the image is made from front.
        val fresh = synchronized(lock) {
            front?.let { Image.makeFromBitmap(it) }
        } ?: return null

        // The previous image is closed here, once it is replaced.
        image?.close()
        image = fresh
        imageOf = done
        drawn.incrementAndGet()
        return fresh
    }

    fun release() {
        synchronized(lock) {
            front?.close(); back?.close()
            front = null; back = null
            backPixels = 0
            frontPixels = 0
        }
        image?.close()
        image = null
    }
}

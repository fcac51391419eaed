package tv.lorvizo.screens.data

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import okhttp3.Request
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import tv.lorvizo.source.Http

/**
 * Channel logos, fetched once and kept in the data folder's Logos, each with the part of it that
 * holds the drawing (without its empty or plain border) and whether that drawing is dark, so it
 * goes on a light plate.
 */
object ChannelLogos {
    class Crop(val left: Int, val top: Int, val width: Int, val height: Int, val dark: Boolean)
    class Logo(val image: ImageBitmap, val crop: Crop)

    @Volatile private var dir: File? = null
    private val known = ConcurrentHashMap<String, Logo>()
    private val missing = ConcurrentHashMap.newKeySet<String>()

    /** Keeps logos in [local]'s Logos folder. */
    fun use(local: Local) { dir = File(local.dir, "Logos").apply { mkdirs() } }

    /** The logo at [url]: from memory, the Logos folder or the provider; null when it can't be had. Blocks. */
    fun get(url: String): Logo? {
        known[url]?.let { return it }
        if (url in missing) return null
        val file = dir?.let { File(it, name(url)) }
        val bytes = file?.takeIf { it.isFile }?.readBytes() ?: runCatching {
            Http.client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body!!.bytes() else null }
        }.getOrNull()?.also { b -> file?.let { f -> runCatching { f.writeBytes(b) } } }
        val logo = bytes?.let { runCatching { read(it) }.getOrNull() }
        if (logo == null) missing += url else known[url] = logo
        return logo
    }

    private fun name(url: String) =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).take(12).joinToString("") { "%02x".format(it) } + ".logo"

    private fun read(bytes: ByteArray): Logo {
        val image = Image.makeFromEncoded(bytes)
        val w = image.width; val h = image.height
        val bitmap = Bitmap().apply { allocPixels(ImageInfo.makeS32(w, h, ColorAlphaType.UNPREMUL)) }
        image.readPixels(bitmap)
        val px = bitmap.readPixels()!!   // BGRA
        fun at(x: Int, y: Int) = (y * w + x) * 4
        val corner = at(0, 0)
        val clear = px[corner + 3].toInt() and 0xFF < 16
        // Drawing: opaque enough, and, on an opaque logo, unlike its corner's colour.
        fun drawn(i: Int) = (px[i + 3].toInt() and 0xFF) >= 16 &&
            (clear || (0..2).any { c -> abs((px[i + c].toInt() and 0xFF) - (px[corner + c].toInt() and 0xFF)) > 24 })
        fun crop(counts: (Int) -> Boolean): Crop? {
            var left = w; var top = h; var right = -1; var bottom = -1
            var light = 0.0; var weight = 0.0
            for (y in 0 until h) for (x in 0 until w) {
                val i = at(x, y)
                if (!counts(i)) continue
                left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
                val a = (px[i + 3].toInt() and 0xFF) / 255.0
                light += a * (0.0722 * (px[i].toInt() and 0xFF) + 0.7152 * (px[i + 1].toInt() and 0xFF) + 0.2126 * (px[i + 2].toInt() and 0xFF)) / 255
                weight += a
            }
            return if (right < 0) null else Crop(left, top, right - left + 1, bottom - top + 1, light / weight < 0.5)
        }
        // A logo that is one plain colour is all drawing.
        val crop = crop(::drawn) ?: crop { true }!!
        return Logo(bitmap.asComposeImageBitmap(), crop)
    }
}

package tv.lorvizo.mac

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Color
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM
import org.jetbrains.skia.svg.SVGLength
import org.jetbrains.skia.svg.SVGLengthUnit

/**
 * The macOS app icon: the LorviZo-TV symbol (/hq/LorviZo-TV-symbol.svg)
 * on a white superellipse tile with a drop shadow, sized so the glyph fills
 * the tile.
 */
object AppIcon {
    /**
     * Read once on first use. A missing resource throws at that point rather than at load.
     */
    private val symbol: ByteArray by lazy {
        AppIcon::class.java
            .getResourceAsStream("/hq/LorviZo-TV-symbol.svg")!!
            .use { it.readBytes() }
    }

    // Icon grid: an 824pt tile inset 100pt on a 1024pt canvas (~10%
    // transparent margin each side); the symbol's larger axis is SYMBOL
    // (~53% of the canvas).
    private const val GRID = 1024f
    private const val TILE = 824f          // non-transparent icon area
    /**
     * (1024 - 824) / 2 = 100pt on each side.
     */
    private const val INSET = (GRID - TILE) / 2
    private const val SYMBOL = 543.84f

    // Real glyph bounds (where the painter actually drew), measured from the
    // alpha channel of a 1000px probe render. The largest axis is fit to
    // SYMBOL.
    private const val MEASURE = 1000
    /**
     * Measured once. Alpha above 8 skips faint antialiased edges. Max bounds get +1 so right and
     * bottom are exclusive.
     */
    private val drawn: List<Float> by lazy {
        val probe = Surface.makeRasterN32Premul(MEASURE, MEASURE)
        svg(MEASURE).render(probe.canvas)
        val bitmap = Bitmap().also { it.allocN32Pixels(MEASURE, MEASURE) }
        probe.readPixels(bitmap, 0, 0)
        val pixels = bitmap.readPixels()!!
        var minX = MEASURE; var minY = MEASURE; var maxX = -1; var maxY = -1
        for (y in 0 until MEASURE) for (x in 0 until MEASURE) {
            // N32 pixels are four bytes each, with alpha at offset 3.
            if ((pixels[(y * MEASURE + x) * 4 + 3].toInt() and 0xFF) > 8) {
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        listOf(minX.toFloat(), minY.toFloat(), maxX + 1f, maxY + 1f)
    }

    /** Render the icon at [size]×[size]. */
    fun image(size: Int): Image {
        val surface = Surface.makeRasterN32Premul(size, size)
        val canvas = surface.canvas
        // All drawing below uses 1024-unit grid coordinates at any output size.
        canvas.scale(size / GRID, size / GRID)

        // The tile is a superellipse (n=5) at INSET, within the transparent
        // GRID canvas.
        val tile = superellipse(INSET, INSET, TILE)
        val shadow = Paint().also {
            it.color = 0xFF000000.toInt()
            it.imageFilter = ImageFilter.makeDropShadowOnly(
                0f, 12f, 14f, 14f, Color.makeARGB(128, 0, 0, 0), null, null,
            )
        }
        // The shadow is drawn first: 50% black, offset 12 down, blur sigma 14. The white fill then
        // covers it, so it shows only outside the tile.
        canvas.drawPath(tile, shadow)
        val fill = Paint().also { it.color = 0xFFFFFFFF.toInt() }
        canvas.drawPath(tile, fill)

        // Symbol scaled so its larger axis is SYMBOL, centered on the canvas.
        val (left, top, right, bottom) = drawn
        // A 1000×800 drawn box gives scale 543.84 / 1000 = 0.54384.
        val scale = SYMBOL / max(right - left, bottom - top)
        canvas.save()
        // Moves the centre of the drawn box, not of the SVG viewport, to (512, 512).
        canvas.translate(
            GRID / 2 - (left + right) / 2 * scale,
            GRID / 2 - (top + bottom) / 2 * scale,
        )
        canvas.scale(scale, scale)
        // Must render at MEASURE so the measured bounds match these coordinates.
        svg(MEASURE).render(canvas)
        canvas.restore()

        return surface.makeImageSnapshot()
    }

    /**
     * Each call builds a fresh DOM because it resizes the root.
     */
    private fun svg(size: Int): SVGDOM =
        SVGDOM(Data.makeFromBytes(symbol)).also {
            it.root!!.width = SVGLength(size.toFloat(), SVGLengthUnit.PX)
            it.root!!.height = SVGLength(size.toFloat(), SVGLengthUnit.PX)
        }

    /**
     * Superellipse (|x|^n + |y|^n = 1) filling the side×side square at
     * ([x], [y]), sampled at 720 points.
     */
    private fun superellipse(x: Float, y: Float, side: Float, n: Double = 5.0): Path {
        val r = side / 2
        val path = PathBuilder()
        val steps = 720
        // Inclusive range, so the last point repeats the first.
        for (i in 0..steps) {
            val t = 2 * Math.PI * i / steps
            val c = cos(t)
            val s = sin(t)
            // Exponent 2/n squares the corners. At 45°, 0.7071^0.4 ≈ 0.871 of r against 0.707 for
            // a circle.
            val px = x + r + r * (sign(c) * abs(c).pow(2.0 / n)).toFloat()
            val py = y + r + r * (sign(s) * abs(s).pow(2.0 / n)).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        return path.closePath().detach()
    }

    /** The icon as an AWT image. */
    fun awt(size: Int = 1024): BufferedImage {
        val data = image(size).encodeToData(EncodedImageFormat.PNG)!!
        return ImageIO.read(ByteArrayInputStream(data.bytes))
    }

    /** Write the PNGs of an .iconset into [dir]. */
    fun writeIconset(dir: File) {
        dir.mkdirs()
        val sizes = listOf(16, 32, 128, 256, 512)
        for (s in sizes) {
            for (scale in 1..2) {
                val px = s * scale
                val name = "icon_${s}x$s${if (scale == 2) "@2x" else ""}.png"
                File(dir, name).writeBytes(
                    image(px).encodeToData(EncodedImageFormat.PNG)!!.bytes,
                )
            }
        }
    }
}

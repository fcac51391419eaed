package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The media jobs of main: --icon, --smoke and --formats. */
class MediaJobsTest {
    @Test
    fun iconWritesTheIconsetPngs() {
        val dir = Files.createTempDirectory("iconset").toFile()
        AppIcon.writeIconset(dir)
        val pngs = dir.listFiles()!!.filter { it.name.endsWith(".png") }
        assertTrue("icon_512x512@2x.png" in pngs.map { it.name }, pngs.map { it.name }.toString())
        val big = ImageIO.read(File(dir, "icon_512x512@2x.png"))
        assertEquals(1024, big.width)
        // The tile is white at its centre edge, and the symbol's blue sits in the middle.
        assertEquals(0xFFFFFF, big.getRGB(512, 140) and 0xFFFFFF)
        assertEquals(0x2F6FEB, big.getRGB(512, 512) and 0xFFFFFF)
    }
}

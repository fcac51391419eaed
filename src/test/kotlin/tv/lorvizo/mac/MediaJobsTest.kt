package tv.lorvizo.mac

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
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

    /** What [job] prints to standard output. */
    private fun printed(job: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val was = System.out
        System.setOut(PrintStream(out, true))
        try { job() } finally { System.setOut(was) }
        return out.toString()
    }

    @Test
    fun smokePlaysAFilmAndSeeks() {
        val text = printed { smoke("$PROVIDER/movie/demo/demo/1001.mp4", 5, 300) }
        assertTrue(Regex("first picture by \\d+ ms: .*(HD|SD)").containsMatchIn(text), text)
        assertTrue("seeking to 300 s" in text, text)
        // After the seek the position reads past 300 s.
        val last = Regex("at (\\d+) of (\\d+) ms").findAll(text).last().groupValues
        assertTrue(last[1].toLong() > 300_000, text)
        assertEquals(634_000L, last[2].toLong() / 1000 * 1000)
    }

    @Test
    fun formatsWritesATableWithTheBarsInPlace() {
        val dir = Files.createTempDirectory("formats").toFile()
        formatsDrive("$PROVIDER/m3u/formats.m3u", dir, 3, listOf("av1"))
        val rows = File(dir, "formats-mac.tsv").readLines().drop(1).map { it.split("\t") }
        assertTrue(rows.size >= 6, rows.toString())
        for (row in rows) {
            // Each stream showed a picture, saved beside the table, with every bar near its colour.
            assertTrue(row[3].toLong() > 0, row.toString())
            assertTrue(File(dir, "${row[0]}.png").isFile)
            val gaps = Regex("=(\\d+)\\(").findAll(row[9]).map { it.groupValues[1].toInt() }.toList()
            assertEquals(6, gaps.size, row.toString())
            assertTrue(gaps.all { it < 40 }, row.toString())
        }
    }

    companion object {
        const val PROVIDER = "http://127.0.0.1:8700"
    }
}

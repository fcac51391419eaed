/*
 * Runs bigCatalogueDrive in a child JVM against the fake provider's big catalogue and gives it up
 * to ten minutes. It then checks the printed report: a usable-time line, a final done line, a last
 * progress line where every category has loaded, and kept counts that match the provider's own
 * live-stream list.
 */
package tv.lorvizo.mac

import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Base URL passed to the drive as its only argument, and queried directly below.
 */
private const val BIG = "http://127.0.0.1:8700/big"

/** --bigcatalogue against the test provider's big catalogue, through the drive itself (it ends its process). */
class BigCatalogueTest {
    @Test
    fun bigCatalogueLoadsEverythingAndSaysWhenHomeIsUsable() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val f = File.createTempFile("out", ".txt")
        // Same classpath as the test, with stderr merged into the output file.
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), BigCatalogueRun::class.java.name, BIG)
            .redirectErrorStream(true).redirectOutput(f).start()
        assertTrue(p.waitFor(10, TimeUnit.MINUTES))
        val out = f.readText()
        assertEquals(0, p.exitValue(), out)
        assertTrue(Regex("""big: usable in [\d.]+s \(\d+ categories listed, Home's rows in\)""").containsMatchIn(out), out)
        assertTrue("big: done in" in out, out)
        // Every channel, a guide, and every category's titles.
        val last = Regex("""(\d+) of (\d+) categories""").findAll(out).last().destructured
        // The final count must equal the total, as in "412 of 412".
        assertEquals(last.component2(), last.component1(), out)
        val (channels, programmes, titles) = Regex("""big: kept (\d+) channels, (\d+) programmes, (\d+) titles""")
            .find(out)!!.destructured
        val listed = URI("$BIG/player_api.php?username=demo&password=demo&action=get_live_streams").toURL().readText()
        // n occurrences of "stream_id" split the text into n + 1 parts, so three channels give
        // four parts, minus one.
        assertEquals(listed.split("\"stream_id\"").size - 1, channels.toInt())
        // The guide must hold more programmes than there are channels, and there must be over
        // 30,000 titles.
        assertTrue(programmes.toInt() > channels.toInt() && titles.toInt() > 30_000, out)
    }
}

object BigCatalogueRun {
    @JvmStatic fun main(args: Array<String>) { bigCatalogueDrive(args[0]) }
}

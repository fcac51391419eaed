package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** --hubpaging against the test portal, through the drive itself (it ends its process). */
class HubPagingDriveTest {
    @Test
    fun theAdultPageLoadsAPageAtATimeSearchesPastPageOneAndKeepsItsPlace() {
        val dir = Files.createTempDirectory("hubpaging").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val f = File.createTempFile("out", ".txt")
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), HubPagingRun::class.java.name, dir.path,
            "http://127.0.0.1:8720/stalker_portal/c").redirectErrorStream(true).redirectOutput(f).start()
        assertTrue(p.waitFor(5, TimeUnit.MINUTES))
        val out = f.readText()
        assertEquals(0, p.exitValue(), out)
        assertTrue("hubpaging: all ok" in out && "FAIL" !in out, out)
        // Three rows show; the first page leaves the end in view and the second takes it out of view, so two pages and no more.
        assertTrue("several pages long (28 of 80)" in out, out)
        assertTrue(Regex("""hubpaging: ok {3}search finds a title past page one \(\[After Hours 57]\)""").containsMatchIn(out), out)
        for (name in listOf("hub-start", "loading-more", "title-open", "back-same-place", "episode-search"))
            assertTrue(File(dir, "$name.png").length() > 0, name)
    }
}

object HubPagingRun {
    @JvmStatic fun main(args: Array<String>) { hubPagingDrive(File(args[0]), args[1]) }
}

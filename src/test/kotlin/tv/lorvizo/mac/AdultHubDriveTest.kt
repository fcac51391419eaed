package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** --adulthub against the test provider, through the drive itself (it ends its process). */
class AdultHubDriveTest {
    @Test
    fun everyWayOutOfTheFilledPictureLandsWhereItWasOpened() {
        val dir = Files.createTempDirectory("adulthub").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val f = File.createTempFile("out", ".txt")
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), AdultHubRun::class.java.name, dir.path, "http://127.0.0.1:8700")
            .redirectErrorStream(true).redirectOutput(f).start()
        assertTrue(p.waitFor(5, TimeUnit.MINUTES))
        val out = f.readText()
        assertEquals(0, p.exitValue(), out)
        assertTrue("adulthub: all ok" in out, out)
        // Each page's ways out, from the window and from full screen, and the rest of the app's Back.
        for (page in listOf("Adult", "Search", "Sports")) assertEquals(30, out.lines().count { it.startsWith("adulthub: ok   $page") }, out)
        assertTrue(listOf("uniform-mac-search-film-page.png", "uniform-mac-home-film-page.png").all { File(dir, it).length() > 0 })
    }
}

object AdultHubRun {
    @JvmStatic fun main(args: Array<String>) { adultHubDrive(File(args[0]), args[1]) }
}

package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private const val HUB = "http://127.0.0.1:8730"

/**
 * --homestart against the test hub (stubs/fake-hub.py) in its three modes: signing in to the server,
 * a hub without a guide, the hub's api. Each runs in a process of its own (it needs a display), side by side.
 */
class HomeStartDriveTest {
    @Test
    fun eachModeRunsToTheVisualContract() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val runs = listOf(listOf(HUB, "", ""), listOf("", "$HUB/noguide", ""), listOf("", "", HUB)).map { mode ->
            val dir = Files.createTempDirectory("homestart").toFile()
            val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), HomeStartRun::class.java.name, dir.path) + mode)
                .redirectErrorStream(true).redirectOutput(File(dir, "out.txt")).start()
            // The window part keys and clicks on a clock of its own: the next run starts once this one's window is gone.
            val notes = File(dir, "homestart-notes.txt")
            while (p.isAlive && !(notes.isFile && "picker return focuses" in notes.readText())) Thread.sleep(200)
            dir to p
        }
        for ((dir, p) in runs) {
            assertTrue(p.waitFor(10, TimeUnit.MINUTES))
            val out = File(dir, "out.txt").readText()
            assertEquals(0, p.exitValue(), out)
            assertTrue("== HomeStart visual contract passed ==" in File(dir, "homestart-notes.txt").readText(), out)
            val frames = dir.list()!!.toList()
            assertTrue("08-native-picked.png" in frames && "08b-native-back-keeps-pick.png" in frames, "$frames")
            assertTrue(listOf("home", "focus", "fired-restart", "download-ready", "playing-visual").all { shot ->
                frames.any { it.startsWith("HOME-START-") && it.endsWith("-$shot-1.png") } }, "$frames")
        }
    }
}

object HomeStartRun {
    @JvmStatic fun main(args: Array<String>) {
        homeStartDrive(File(args[0]), args[1], args[2].ifEmpty { null }, args[3].ifEmpty { null })
        exitProcess(0)
    }
}

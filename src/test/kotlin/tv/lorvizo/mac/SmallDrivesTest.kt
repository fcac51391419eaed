/*
 * Runs four small drives through DriveRun, each in a child JVM, and checks their output, pictures
 * and files. run requires exit code 0 within two minutes and adds xvfb-run when a display is asked
 * for. The options drive ends only when its window closes, so DriveRun closes that window itself
 * from a daemon thread.
 */
package tv.lorvizo.mac

import java.awt.Frame
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private const val SERVER = "http://127.0.0.1:8700"

/** --options, --watching, --hints and --back, each through its own function against the test provider (8700). */
class SmallDrivesTest {
    /**
     * Every drive takes its folder as the argument after its name.
     */
    private fun run(vararg args: String, display: Boolean = false): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), DriveRun::class.java.name, *args)
        val f = File.createTempFile("out", ".txt")
        val p = ProcessBuilder(if (display) listOf("xvfb-run", "-a") + command else command).redirectErrorStream(true).redirectOutput(f).start()
        assertTrue(p.waitFor(2, TimeUnit.MINUTES))
        val out = f.readText()
        assertEquals(0, p.exitValue(), out)
        return out
    }

    /**
     * Joins every file in the folder's Logs directory. A missing directory gives an empty string.
     */
    private fun logs(dir: File) = File(dir, "Logs").listFiles().orEmpty().joinToString("") { it.readText() }

    @Test
    fun optionsOpensTheWindowOnTheDataFolderAndEndsWhenItCloses() {
        val dir = Files.createTempDirectory("options").toFile()
        val out = run("options", dir.path, display = true)
        assertTrue("options: window closed, drive ended" in out, out)
        assertTrue("playlist: 22 channels" in logs(dir), logs(dir))
    }

    @Test
    fun backGoesBackTheWayItCameAndKeepsEachPlace() {
        val dir = Files.createTempDirectory("back").toFile()
        val out = run("back", dir.path)
        // Exactly nine "back: ok" lines, and no failures reported.
        assertTrue("back: failures: 0" in out && out.lines().count { it.startsWith("back: ok") } == 9, out)
        assertTrue(File(dir, "back-to-grid.png").length() > 0 && File(dir, "back-to-rows.png").length() > 0, out)
        assertTrue("back: ok   Back from the player" in File(dir, "mac-events.txt").readText(), out)
    }

    @Test
    fun watchingBringsUpTheBannerTheControlsAndTheList() {
        val dir = Files.createTempDirectory("watching").toFile()
        val out = run("watching", dir.path)
        assertTrue("watching: failures: 0" in out && out.lines().count { it.startsWith("watching: ok") } == 9, out)
        for (p in listOf("bare", "banner", "controls", "channel-list")) assertTrue(File(dir, "watching-$p.png").length() > 0, p)
        assertTrue("watching: ok   Return again: the controls" in File(dir, "mac-events.txt").readText(), out)
    }

    @Test
    fun hintsShowTheKeysUntilTheControlsHelpIsSeen() {
        val dir = Files.createTempDirectory("hints").toFile()
        val out = run("hints", dir.path)
        assertTrue("hints: failures: 0" in out && out.lines().count { it.startsWith("hints: ok") } == 4, out)
        for (p in listOf("shown", "all-keys", "gone")) assertTrue(File(dir, "hint-$p.png").length() > 0, p)
        // Spaces are removed first, so the check holds however prefs.json is formatted.
        assertTrue("\"controlsNoteSeen\":true" in File(dir, "prefs.json").readText().replace(" ", ""), out)
    }
}

/** The drives, each in its own process as Main runs them. */
object DriveRun {
    /**
     * args[1] is read before the drive is chosen, so every name needs a folder after it.
     */
    @JvmStatic fun main(args: Array<String>) {
        val dir = File(args[1])
        // An unknown name runs nothing and still exits 0.
        when (args[0]) {
            "options" -> {
                // Closes the drive's window once it has been up a while, as a person would.
                thread(isDaemon = true) {
                    Thread.sleep(8_000)
                    // On the event thread, every showing frame gets WINDOW_CLOSING, as a click on
                    // its close button would send.
                    SwingUtilities.invokeAndWait { Frame.getFrames().filter { it.isShowing }.forEach { it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_CLOSING)) } }
                }
                optionsDrive(dir, SERVER)
                // Printed only after optionsDrive has returned, which is what the test checks for.
                println("options: window closed, drive ended")
            }
            "back" -> backDrive(dir, SERVER)
            "watching" -> watchingDrive(dir, SERVER)
            "hints" -> hintDrive(dir, SERVER)
        }
        // Ends the process even when a drive leaves threads running.
        exitProcess(0)
    }
}

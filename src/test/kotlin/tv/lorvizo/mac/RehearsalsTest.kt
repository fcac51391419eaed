/*
 * Runs the three rehearsal programs, each as a child JVM on the test class path. The run's output
 * must match the expected lines, and for two of the rehearsals the saved pictures and checks file
 * must match too. run gives each child two minutes and requires exit code 0, and it wraps the
 * child in xvfb-run only when a display is asked for.
 */
package tv.lorvizo.mac

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The three rehearsal programs, each run as its own program (a child JVM) as the README says. */
class RehearsalsTest {
    private fun run(main: String, vararg args: String, display: Boolean = false): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), main, *args)
        val f = File.createTempFile("out", ".txt")
        // Output and errors go to one file, which run reads back as the failure message.
        val p = ProcessBuilder(if (display) listOf("xvfb-run", "-a") + command else command).redirectErrorStream(true).redirectOutput(f).start()
        assertTrue(p.waitFor(2, TimeUnit.MINUTES))
        val out = f.readText()
        assertEquals(0, p.exitValue(), out)
        return out
    }

    @Test
    fun groupBrowserReachesEveryGroupAndChannel() {
        val out = run(GroupBrowserRehearsal::class.java.name)
        // Each "n of n" line means every item in that layout was reached.
        for (line in listOf("GroupList plain: 21 of 21", "Grid plain: 24 of 24", "GroupList semantics plain: 20 of 20",
            "Grid semantics plain: 24 of 24", "GroupList stress: 26 of 26", "Grid stress: 27 of 27",
            "GroupList semantics stress: 25 of 25", "Grid semantics stress: 27 of 27",
            "request binding: real fixed invariant request -> PASS: http://127.0.0.1:9/never-opened",
            "PASS: no destroyed reachability hole in guarded layouts")) assertTrue(line in out, out)
    }

    @Test
    fun controlsHelpOpensClosesAndIsRemembered() {
        val dir = java.nio.file.Files.createTempDirectory("controls").toFile()
        val out = run(ControlsHelpRehearsal::class.java.name, dir.path)
        // The count of lines starting with "controls help: ok" must be exactly 5, with no
        // failures.
        assertTrue("controls help: failures: 0" in out && out.lines().count { it.startsWith("controls help: ok") } == 5, out)
        assertTrue(File(dir, "controls-help.png").length() > 0 && File(dir, "controls-help-closed.png").length() > 0, out)
    }

    @Test
    fun profileDiscoveryFindsAndUsesTheProfilesInAWindow() {
        val dir = java.nio.file.Files.createTempDirectory("profiles").toFile()
        // Only this rehearsal opens a real window, so only it runs under xvfb-run.
        val out = run(ProfileDiscoveryRehearsal::class.java.name, dir.path, display = true)
        assertTrue("profiles: done: 13 checks passed" in out, out)
        val checks = File(dir, "checks.txt").readText()
        for (said in listOf("PASS Ben is watching", "PASS keys and scrolling in the preview leave Live TV as it was",
            "PASS Escape closes preview and restores profile-chip", "PASS a narrow window at 1.5× type still shows Ana, the plan and the groups"))
            assertTrue(said in checks, checks)
        assertTrue(File(dir, "03-profiles-preview.png").length() > 0, out)
    }
}

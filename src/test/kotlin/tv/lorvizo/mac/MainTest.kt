/*
 * Starts the app's main the way a person would: as MainKt, in its own JVM under xvfb-run, with a
 * fresh temporary home for each run. The checks use the exit code and output that main returns,
 * together with every events.log the run wrote under that home. A run fails outright if it has not
 * finished in the given number of minutes.
 */
package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

private const val SERVER = "http://127.0.0.1:8700"

/** main as a person starts it, in a JVM of its own under Xvfb: --room, --measure with --plan, the source it takes, --language, --tryroom. */
class MainTest {
    /**
     * Each call gives a new folder, so no run sees what an earlier run wrote.
     */
    private fun home() = Files.createTempDirectory("main").toFile()

    /** main with [args], its folders in [home]: its exit code and output. */
    private fun main(home: File, vararg args: String, minutes: Long = 3, jvm: List<String> = emptyList()): Pair<Int, String> {
        val out = File(home, "out.txt")
        // xvfb-run -a picks a free display. java.io.tmpdir points at home so the run's temporary
        // files stay inside it.
        val b = ProcessBuilder(listOf("xvfb-run", "-a", File(System.getProperty("java.home"), "bin/java").path) + jvm + listOf("-Djava.io.tmpdir=$home",
            "-cp", System.getProperty("java.class.path"), "tv.lorvizo.mac.MainKt", *args)).redirectErrorStream(true).redirectOutput(out)
        // LORVIZO_DATA is removed and XDG_DATA_HOME set to home, which is where the crash-file
        // check finds LorviZo/Logs.
        b.environment().apply { remove("LORVIZO_DATA"); put("XDG_DATA_HOME", home.path) }
        val p = b.start()
        assertTrue(p.waitFor(minutes, TimeUnit.MINUTES))
        return p.exitValue() to out.readText()
    }

    /**
     * Joins every events.log found anywhere under home, whatever subfolder it was written to.
     */
    private fun logs(home: File) = home.walk().filter { it.name == "events.log" }.joinToString("") { it.readText() }

    @Test
    fun roomPlaysTheProvidersFirstChannel() {
        val home = home()
        val (code, out) = main(home, "--room", "$home/room", "--server", SERVER)
        assertEquals(0, code, out)
        assertTrue("Demo One: picture after" in logs(home), logs(home))
    }

    @Test
    fun measureRunsItsPlanOnTheSourceMainTakes() {
        val m3u = "$SERVER/m3u/ok.m3u"
        val portal = arrayOf("--stalker", "http://127.0.0.1:8720/stalker_portal/c", "00:1A:79:12:AB:CD", "123456N654321")
        // --xtream comes before --m3u, and --m3u before --stalker.
        for ((kind, source) in listOf("Xtream Codes" to arrayOf("--xtream", SERVER, "demo", "demo", "--m3u", m3u) + portal,
            "M3U playlist" to arrayOf("--m3u", m3u) + portal)) {
            val home = home()
            // Under a locale that writes decimals with a comma, the report stays JSON.
            val (code, out) = main(home, *source, "--data", "$home", "--play", "1", "--measure", "$home/m.json", "--plan", "freeze",
                jvm = listOf("-Duser.language=de", "-Duser.country=DE"))
            val log = logs(home)
            assertEquals(0, code, out)
            // Splitting on the phrase gives two parts only when it occurs exactly once, so only
            // one source was loaded.
            assertTrue("playlist: loading $kind" in log && log.split("playlist: loading").size == 2, log)
            assertTrue("measure: freeze fixed" in log, log)
            val report = File(home, "m.json").readText()
            assertTrue(Regex(""""plan": "freeze".*"phase": "after"""", RegexOption.DOT_MATCHES_ALL).containsMatchIn(report))
            Json.parseToJsonElement(report) // throws on a report that isn't JSON
        }
        // A portal that is not on this machine is refused with a non-zero exit.
        val (code, out) = main(home(), "--stalker", "http://portal.example/c", "00:1A:79:12:AB:CD", "123456N654321")
        assertTrue(code != 0 && "--stalker takes only a portal on this Mac" in out, out)
    }

    @Test
    fun languageTakesATagItKnowsAndRefusesOthers() {
        val home = home()
        val (code, out) = main(home, "--language", "en-GB", "--icon", "$home/en")
        assertTrue(code == 0 && File(home, "en/icon_512x512@2x.png").isFile, out)
        val (refused, said) = main(home, "--language", "xx", "--icon", "$home/xx")
        // A refused tag must also leave no icon folder behind.
        assertTrue(refused != 0 && "no language xx" in said && !File(home, "xx").exists(), said)
    }

    @Test
    fun tryRoomWithoutDataEndsTheRunAndTheCrashIsKept() {
        val home = home()
        // One minute is enough, since the run is expected to end early.
        val (code, out) = main(home, "--tryroom", "$home/room", minutes = 1)
        assertTrue(code != 0 && "--tryroom needs --data" in logs(home), out + logs(home))
        assertTrue("--tryroom needs --data" in File(home, "LorviZo/Logs/crash.json").readText())
    }
}

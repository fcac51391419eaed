/*
 * Runs each live drive in a child JVM, because several drives end their own process, and then
 * checks the pictures and logs the drive left in a shared temporary folder. drive starts
 * LiveDriveRun with the drive's name and arguments, waits up to six minutes and requires exit code
 * 0. The output comes back for tests that check what was printed. account prepares a fixed-email
 * account through Phone for the drives that sign in to it. pictures lists the PNG names sorted, so
 * tests can compare whole ordered lists, and the folder is deleted after each test.
 */
package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tv.lorvizo.source.SourceConfig

/**
 * The provider the drives play from. Its other addresses, 8701 and 8702, are passed only to the
 * never-stuck drive.
 */
private const val SERVER = "http://127.0.0.1:8700"
private const val PORTAL = "http://127.0.0.1:8720"
/**
 * The account service. drive passes it to the drives as an argument, and account signs in to it
 * directly.
 */
private const val API = "http://127.0.0.1:8787/api/v1"

/**
 * The guide, catch-up, multi-view, never-stuck, report and start-place drives, each through its own function in a
 * JVM of its own (several end their process), against the stand-ins; each checks what its drive wrote.
 */
class LiveDrivesTest {
    /**
     * Every drive writes its pictures and logs here. dropPictures removes the folder after each
     * test.
     */
    private val dir: File = Files.createTempDirectory("live-drive").toFile()

    /** Runs drive [name] with [args] in a child JVM; its output, after checking it ended well. */
    private fun drive(name: String, vararg args: String, env: Map<String, String> = emptyMap()): String {
        // The child runs on the same java binary and class path as the tests, so it can load
        // LiveDriveRun and the drives.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val f = File.createTempFile("out", ".txt")
        val b = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), LiveDriveRun::class.java.name, name) + args)
            .redirectErrorStream(true).redirectOutput(f)
        // The extra variables are added to those the child inherits, not put in their place.
        b.environment().putAll(env)
        val p = b.start()
        // The test fails if the child is still running after six minutes.
        assertTrue(p.waitFor(6, TimeUnit.MINUTES))
        val out = f.readText()
        // The child's whole output is the message of a non-zero exit, for example when a drive
        // threw before exitProcess(0).
        assertEquals(0, p.exitValue(), out)
        return out
    }

    /**
     * A missing folder gives an empty list, not null. Sorting makes numbered names such as 510-…
     * come out in order.
     */
    private fun pictures() = dir.list().orEmpty().filter { it.endsWith(".png") }.sorted()

    @AfterTest
    fun dropPictures() { dir.deleteRecursively() }
    private fun text(name: String) = File(dir, name).readText()

    /** An account of the stand-in with the demo playlist and [profiles]. */
    private fun account(email: String, vararg profiles: String) = Phone(API).run {
        signIn(email)
        if (get("/playlists").trim() == "[]") post("/playlists", """{"name":"Demo","config":{"kind":"xtream","host":"$SERVER","username":"demo","password":"demo"}}""")
        // A profile counts as present when the text "name":"X" appears in the raw /profiles JSON.
        profiles.filter { "\"name\":\"$it\"" !in get("/profiles") }.forEach { post("/profiles", """{"name":"$it"}""") }
    }

    @Test
    fun catchUpPlaysAnEndedProgrammeSkipsAndGoesLive() {
        drive("catchup", dir.path, PORTAL)
        assertEquals(listOf("520-stalker-catch-up.png"), pictures())
        val log = text("events.log")
        assertTrue(Regex("""catchup: behind live: \d+ min""").containsMatchIn(log), log)
        assertTrue("catchup: back to live: behind null" in log, log)
    }

    @Test
    fun multiViewShowsThreeScreensAndLeavesWithTheSound() {
        drive("multiview", dir.path, SERVER)
        // Each picture name starts with three digits, and exactly 510 to 516 must be there, none
        // more.
        assertEquals((510..516).toList(), pictures().map { it.take(3).toInt() })
        val log = text("events.log")
        assertTrue(Regex("""multiview: three screens: 1: Demo Four Playing .*2: Demo One .*3: Demo Six""").containsMatchIn(log), log)
        // The backreference \1 requires the channel left playing to be the same one that had the
        // sound.
        assertTrue(Regex("""multiview: Esc: multi-view left; playing (\S+ \S+) \(the screen with sound was \1\)""").containsMatchIn(log), log)
    }

    @Test
    fun phase5SignsInReportsSendsFeedbackOnlyOnSendAndShares() {
        drive("phase5", dir.path, API)
        // Only the part before the first '-' is compared, so "501a" lands between 501 and 502 in
        // the sorted list.
        assertEquals(listOf("500", "501", "501a", "502", "503"), pictures().map { it.substringBefore('-') })
        val log = text("events.log")
        assertTrue("phase5: after a click outside: closed; saved: 0" in log && "phase5: after Send: Ready; saved: 2" in log, log)
        assertTrue("says macOS: true; the Mac's model: true; the freeze report: true" in log, log)
        assertTrue("Stop sharing: the page now answers 404" in log && "throwaway account deleted" in log, log)
    }

    @Test
    fun behindKeepsARecordingOffersResumeAndReadsTheInvites() {
        // The stub database is taken from LORVIZO_STUBS or a default folder, and is handed on only
        // when the file exists.
        val stubs = File(System.getenv("LORVIZO_STUBS") ?: "/tmp/lorvizo-stubs", "api.db")
        val d1 = File("stubs/d1").absoluteFile
        // d1/bin comes first on PATH, so the child finds the programs there before any system
        // ones.
        val out = drive("behind", dir.path, PORTAL, API, d1.path, env = mapOf("PATH" to "${d1.path}/bin:${System.getenv("PATH")}") +
            (if (stubs.isFile) mapOf("FAKE_API_DB" to stubs.path) else emptyMap()))
        // 700 to 717 means exactly 18 pictures, one for each number.
        assertEquals((700..717).toList(), pictures().map { it.take(3).toInt() })
        assertTrue(Regex("""behind: Continue Watching: \[.+ \(CATCH-UP · (\d+ h )?\d+ min left\)]""").containsMatchIn(out), out)
        assertTrue(Regex("""behind: offer on tuning back: \S""").containsMatchIn(out) && "growing at once: true" in out, out)
        assertTrue("channel list true" in out && "invites from the account: Invites(code=MADEUP77, total=5" in out, out)
        assertTrue("behind: throwaway account deleted" in text("events.log"), out)
    }

    @Test
    fun guideTravelsInTimeAndShowsTheShowcases() {
        drive("guide", dir.path, PORTAL, SERVER)
        assertEquals(24, pictures().size)
        val log = text("guide.log")
        // Each phrase is checked on its own, and the message names the phrase that is missing.
        for (said in listOf("Back in time clicked: time travel on", "the strip's Yesterday clicked: time travel on, guide at Yesterday",
            "clicked the past programme on Harbour News: watching", "(same channel: true)", "a short ←: column Groups",
            "Now clicked: time travel off, guide at now", "(Series), backdrop http", "no backdrops in its list): Inception, backdrop null"))
            assertTrue(said in log, "$said\n$log")
    }

    @Test
    fun phase4PlaysThePortalAndTheServerAndAsksTheServices() {
        // The last argument is the root of the service at 8787, without the /api/v1 path.
        drive("phase4", dir.path, PORTAL, SERVER, API, "http://127.0.0.1:8787/")
        assertEquals(listOf("400-portal.png", "400-server.png"), pictures())
        val log = text("phase4.log")
        assertTrue(Regex("""portal: \S.* Playing""").containsMatchIn(log) && Regex("""server: Demo One Playing""").containsMatchIn(log), log)
        assertTrue("api: HTTP 401" in log && "subtitles: HTTP" in log, log)
    }

    @Test
    fun phase3TakesItsPictures() {
        drive("phase3", dir.path, SERVER, API)
        assertEquals(listOf("B", "B1_hovered", "B2_preselected", "B3_hovered_big", "B4_opened", "C1_clicked_large", "C2_hover_midsize",
            "D1_overlay_up", "D2_closed", "E1_selected_broken", "E2_after_rollback", "main-ui"), pictures().map { it.removeSuffix(".png") })
    }

    @Test
    fun neverStuckMovesAddressesAndCopiesAndChecksThePlaylist() {
        // 8701 and 8702 are the further addresses the drive moves between, next to SERVER.
        val out = drive("neverstuck", dir.path, SERVER, "http://127.0.0.1:8701", "http://127.0.0.1:8702")
        assertTrue("neverstuck: failures: 0" in out, out)
        // Here every picture name starts with a single digit, 1 to 6.
        assertEquals((1..6).toList(), pictures().map { it.take(1).toInt() })
        assertTrue("check: connection" in text("mac-events.txt"))
    }

    @Test
    fun polishTravelsChoosesARecentChannelAndSkipsTheIntro() {
        // The account has to exist before the drive runs, since the drive is given only its email.
        account("live-polish@example.com")
        drive("polish", dir.path, API, "live-polish@example.com")
        assertEquals(listOf("captions", "guide-ahead", "guide-esc-1", "recent-chosen", "recent-open", "recent-right", "skip-intro", "skip-intro-after"),
            pictures().map { it.removeSuffix(".png") }.sorted())
        val log = text("polish.log")
        assertTrue("Esc 1: time travel false" in log && "Esc 3: column Groups, page LiveTv, preview stopped" in log, log)
        assertTrue(Regex("""Return: playing (.+) \(chose \1\), strip closed""").containsMatchIn(log), log)
        // 3[5-9]|[4-9]\d accepts 35 to 99 seconds, that is, a place at or past the intro's end.
        assertTrue(Regex("""intro 5–35 s, button true""").containsMatchIn(log) && Regex("""Return: at (3[5-9]|[4-9]\d) s, button false""").containsMatchIn(log), log)
    }

    @Test
    fun stallPacingTellsHowDemoEightCameBack() {
        // This drive gets no folder. Only its printed output is checked.
        val out = drive("stallpacing", SERVER)
        // The provider stalls Demo Eight, then refuses it for 20 s: the paced restarts outlast that.
        assertTrue(Regex("""stallpacing: .*Demo Eight: freeze fixed by restart \d""").containsMatchIn(out), out)
    }

    @Test
    fun reportFixesSaysEachFailureInItsOwnWords() {
        val out = drive("reportfixes", dir.path, SERVER)
        assertTrue("reportfixes: failures: 0" in out, out)
        assertTrue("startup: Demo Refused was refused by the provider last time" in text("mac-events.txt"))
    }

    @Test
    fun liveFilmPlaysTheFilmOnceTheLiveStopIsDone() {
        val out = drive("livefilm", dir.path, SERVER, "playing")
        assertTrue("PASS: expected playing" in text("livefilm.log"), out)
        assertEquals(listOf("film-after-live-stop.png", "live.png"), pictures())
    }

    @Test
    fun startPlaceComesBackWhereEachViewerLeftOff() {
        // Two profiles, Me and Sam, so the drive can check that each viewer's place is kept apart.
        account("live-startplace@example.com", "Me", "Sam")
        val out = drive("startplace", dir.path, API, "live-startplace@example.com")
        val log = text("mac-events.txt")
        assertTrue("startplace: 2 Me again carries on" in log && "startplace: done" in out, out)
        assertTrue(Regex("""5 Sam again carries on: .*title \S.* Playing""").containsMatchIn(log), log)
        assertTrue(Regex("""6 Sam chosen: page Movies, route group \S""").containsMatchIn(log), log)
        assertTrue(Regex("""10 Start where I left off off, opened again: .*channel none""").containsMatchIn(log), log)
    }

    @Test
    fun snapshotsPictureEveryScreen() {
        // "1" is read with toInt in LiveDriveRun before it reaches snapshots.
        drive("snapshots", dir.path, "1")
        val names = pictures()
        assertEquals(35, names.size, names.toString())
        assertTrue("15b-catch-up-playing.png" in names && "29-settings-about.png" in names && "33-small-window.png" in names, names.toString())
    }
}

/** The drives as a child JVM runs them: [args] are the drive's name, then its own arguments. */
object LiveDriveRun {
    @JvmStatic fun main(args: Array<String>) {
        // a holds the drive's own arguments, indexed from 0.
        val a = args.drop(1)
        // There is no else branch, so an unknown name runs nothing and the process still exits 0.
        when (args[0]) {
            "catchup" -> catchUpDrive(File(a[0]), a[1])
            "multiview" -> multiViewDrive(File(a[0]), a[1])
            "phase5" -> phase5(File(a[0]), a[1])
            "behind" -> behindDrive(File(a[0]), a[1], a[2], File(a[3]))
            "guide" -> guideDrive(File(a[0]), a[1], a[2])
            "phase4" -> phase4(File(a[0]), a[1], a[2], a[3], a[4])
            "phase3" -> phase3(File(a[0]), a[1], a[2], null)
            "neverstuck" -> neverStuckDrive(File(a[0]), a[1], a[2], a[3])
            "polish" -> polishDrive(File(a[0]), a[1], a[2])
            "stallpacing" -> stallPacingDrive(a[0])
            "reportfixes" -> reportFixesDrive(File(a[0]), a[1])
            "livefilm" -> liveFilmDrive(File(a[0]), a[1], a[2])
            "startplace" -> startPlaceDrive(File(a[0]), a[1], a[2])
            "snapshots" -> snapshots(File(a[0]), SourceConfig.Xtream(SERVER, "demo", "demo"), a[1].toInt())
        }
        // Ends the JVM even when a drive leaves threads running.
        exitProcess(0)
    }
}

/*
 * Each test creates a throwaway account through Home, runs one drive function against the local
 * fake services, and checks three things: lines the drive printed (caught by printed), screenshots
 * left in a temp directory, and the account's state read back through the same service. Home.done
 * runs in a finally so the account is deleted even when an assertion fails. Several tests talk to
 * a running drive through files in its directory (cmd, ack, status, mac-events.txt) from a second
 * thread. The family-help drive instead runs in a separate JVM under a virtual display.
 */
package tv.lorvizo.mac

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.API
import tv.lorvizo.screens.data.Phone
import tv.lorvizo.screens.ui.Library
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * The Xtream source on the fake server with demo credentials; tests use it both as a playlist
 * config and, through host, as a base URL.
 */
private val XTREAM = SourceConfig.Xtream("http://127.0.0.1:8700", "demo", "demo")
private val PORTAL = SourceConfig.Stalker(PortalConfig("http://127.0.0.1:8720/stalker_portal/c", "00:1A:79:12:AB:CD", "123456N654321"))
/**
 * The series every progress item below points at; its id 3001 is the one in the "/series/3001"
 * sync keys.
 */
private val QUIET_STREET = VodItem("3001", VodKind.Series, "Quiet Street", "s:201", null)

/** A throwaway account set up through the service as the drives expect it; [done] deletes it. */
private class Home(name: String) {
    // The nanoTime suffix gives each run its own email, so repeated or side-by-side runs never
    // reach an existing account.
    val email = "$name-${System.nanoTime()}@example.com"
    val phone = Phone(email)

    // runBlocking turns the suspending API call into a plain call for test code; it returns the
    // parsed JSON reply.
    fun call(method: String, path: String, body: JsonElement? = null) = runBlocking { phone.api.call(method, path, body) }
    // The config is encoded to text and parsed back so it nests as a JSON object rather than a
    // string; the reply's id is returned, and !! fails the test when there is none.
    fun playlist(name: String, config: SourceConfig) =
        call("POST", "/playlists", buildJsonObject { put("name", name); put("config", Json.parseToJsonElement(SourceConfig.encode(config))) })
            .jsonObject["id"]!!.jsonPrimitive.content
    fun profile(name: String) = call("POST", "/profiles", buildJsonObject { put("name", name) }).jsonObject["id"]!!.jsonPrimitive.content
    // profile, kind and key are pasted into the JSON text without escaping, so they must not
    // contain quotes or backslashes; value is inserted as JSON already.
    fun item(profile: String, kind: String, key: String, value: JsonObject) =
        call("POST", "/sync", buildJsonObject { put("items", Json.parseToJsonElement("""[{"profile":"$profile","kind":"$kind","key":"$key","value":$value}]""")) })
    // Reads up to 1000 sync items and keeps the live items of one kind; deleted is compared as the
    // text "false".
    fun items(kind: String) = phone.get("/sync?limit=1000").jsonObject["items"]!!.jsonArray.map { it.jsonObject }
        .filter { it["kind"]!!.jsonPrimitive.content == kind && it["deleted"]!!.jsonPrimitive.content == "false" }
    // A getter, so each read fetches the profiles again and takes the first.
    val firstProfile get() = phone.get("/profiles").jsonArray.first().jsonObject["id"]!!.jsonPrimitive.content
    // runCatching keeps a failing cleanup from replacing the test's own result or exception.
    fun done() = runCatching { phone.done() }
}

/**
 * Builds a progress value for QUIET_STREET stamped with the current time; the second field is
 * fixed at 634_000, so place(634_000, …) sets the position to that same value.
 */
private fun place(position: Long, season: Int, episode: Int, watched: Boolean = false) = Json.encodeToJsonElement(Library.Kept.serializer(),
    Library.Kept(position, 634_000, watched, season, episode, System.currentTimeMillis(), JsonPrimitive(QUIET_STREET.encode()))).jsonObject

/** What [block] prints, printed again for the test's log. */
private fun printed(block: () -> Unit): String {
    // Captures the block's output in memory while keeping the test's log complete.
    val out = ByteArrayOutputStream()
    val was = System.out
    // The second argument turns on autoflush, so println output reaches the buffer at once.
    System.setOut(PrintStream(out, true))
    // The finally puts the real System.out back and echoes what was caught, even when the block
    // throws; the captured text is returned only when it does not.
    try { block() } finally { System.setOut(was); println(out) }
    return out.toString()
}

private fun dir(name: String) = Files.createTempDirectory(name).toFile()
/**
 * Names are sorted so tests can compare exact ordered lists; list()!! fails the test if the
 * directory is gone.
 */
private fun File.pictures() = list()!!.filter { it.endsWith(".png") }.sorted()

/** The account drives, each through its own function against fake-api (8787), fake-xtream (8700/8701) and fake-stalker (8720). */
class AccountDrivesTest {
    @Test
    fun signInByEmailThenByThePhone() {
        val d = dir("signin")
        val out = printed { signInDrive(d, API) }
        assertTrue("signin: signed in with email: true (this Mac is a screen)" in out && "signin: signed in with the phone: true" in out, out)
        assertTrue("signin: throwaway account deleted" in out, out)
        assertEquals(6, d.pictures().size)
    }

    @Test
    fun firstRunAddsEachKindThenTheAccountsPlaylists() {
        val d = dir("firstrun")
        val out = printed { firstRunDrive(d, PORTAL.portal.url, XTREAM.host, "${XTREAM.host}/m3u/ok.m3u", API) }
        assertTrue("RESULT stalker=true xtream=true m3u=true account=true phone=true" in out, out)
        assertTrue("the account has [Made-up Portal (stalker)]" in out, out)
        assertEquals(15, d.pictures().size)
    }

    @Test
    fun continueWatchingMovesToTheNextEpisode() {
        val h = Home("continue")
        try {
            h.playlist("Demo", XTREAM)
            val key = "${XTREAM.fp}/series/3001"
            h.item(h.firstProfile, "progress", key, place(634_000, 1, 5, watched = true))
            // Twelve seconds into the drive, a second progress item for S1E6 at 60 s arrives on
            // the account, so the drive must see the account change while it runs.
            val later = thread { Thread.sleep(12_000); h.item(h.firstProfile, "progress", key, place(60_000, 1, 6)) }
            val d = dir("continue")
            val out = printed { continueDrive(d, h.email, API) }
            // Joined before asserting so the late item has been posted whatever the drive's own
            // timing was.
            later.join()
            assertTrue("continue: places: S1E5 watched" in out && "continue: Continue Watching: [Quiet Street · S1 · E5]" in out, out)
            assertTrue("continue: places: S1E6 60s" in out && "continue: Continue Watching: [Quiet Street · S1 · E6]" in out, out)
            assertEquals(listOf("01-home-moved-past.png", "02-home-next-started.png"), d.pictures())
        } finally { h.done() }
    }

    @Test
    fun watchingTogetherMovesTheSharedPlaceAndAPeekDoesNot() {
        val h = Home("together")
        try {
            h.playlist("Demo", XTREAM)
            val bea = h.profile("Bea")
            val ash = h.profile("Ash")
            val key = "${XTREAM.fp}/series/3001"
            h.item(bea, "progress", key, place(200_000, 1, 2))
            // The shared place is stored under an empty profile, so it belongs to no single
            // profile; it lists Bea's and Ash's profile ids and starts at 100_000, below Bea's own
            // 200_000.
            h.item("", "tprogress", key, Json.encodeToJsonElement(Library.TogetherPlace.serializer(),
                Library.TogetherPlace(100_000, 634_000, listOf(bea, ash), 1, 2, 0, QUIET_STREET.encode())).jsonObject)
            val d = dir("together")
            val out = printed { togetherDrive(d, API, h.email, "Bea") }
            assertTrue("together: shared shows for Bea: [Quiet Street with 1 more]" in out, out)
            assertTrue("together: asked: Watch Quiet Street together?; wait for 1" in out, out)
            assertTrue("together: after the peek: shared 100000 -> 100000, peek note true" in out, out)
            // Reads the shared position after joining; it must have moved past 100_000, whereas
            // the peek above leaves it unchanged.
            val after = Regex("""after We're together: shared (\d+) \(was 100000\)""").find(out)!!.groupValues[1].toLong()
            assertTrue(after > 100_000, out)
            assertEquals(3, d.pictures().size)
        } finally { h.done() }
    }

    @Test
    fun aNewEpisodeShowsOnHomeUntilMarkedWatched() {
        val h = Home("newepisodes")
        try {
            h.playlist("Demo", XTREAM)
            val d = dir("newepisodes")
            val out = printed { newEpisodesDrive(d, h.email, XTREAM.host, API) }
            assertTrue(Regex("""Mark as watched on Quiet Street: \[]""").containsMatchIn(out), out)
            // single() also asserts there is exactly one follow and one progress item.
            val follow = h.items("follow").single()["value"]!!.jsonObject
            val newest = h.items("progress").single()["value"]!!.jsonObject
            assertEquals(follow["episode"], newest["episode"], "marked watched up to the newest episode")
            assertEquals(5, d.pictures().size)
        } finally { h.done() }
    }

    @Test
    fun aSharedPortalSessionReachesTheAccount() {
        val h = Home("shared")
        try {
            val id = h.playlist("Portal", PORTAL)
            h.call("PATCH", "/playlists/$id", buildJsonObject { put("sharing", true) })
            val d = dir("shared").also { File(it, "go").writeText("") }
            printed { sharedSessionDrive(d, API, h.email) }
            // This drive's results are read from its events file, not from what it prints.
            val events = File(d, "mac-events.txt").readText()
            // [1-9]\d* needs a count of at least one category.
            assertTrue(Regex("""sharedsession: movies: [1-9]\d* categories""").containsMatchIn(events), events)
            // After the drive, the account itself must hold the portal session with a non-empty
            // token.
            val session = h.call("GET", "/playlists/$id/session").jsonObject
            assertTrue(session["token"]!!.jsonPrimitive.content.isNotEmpty(), session.toString())
        } finally { h.done() }
    }

    @Test
    fun remoteStepsAreAnsweredInAck() {
        val d = dir("remote")
        val steps = listOf("page Movies", "shot movies", "state", "nonsense")
        val answers = mutableListOf<String>()
        // Sends each step through cmd and waits up to 20 s for ack to start with that step and a
        // newline; "quit" is sent without waiting, and a timed-out step records whatever ack then
        // holds, which fails the list comparison.
        val driver = thread {
            for (s in steps + "quit") {
                File(d, "cmd").writeText(s)
                if (s == "quit") break
                val until = System.currentTimeMillis() + 20_000
                while (System.currentTimeMillis() < until && !(File(d, "ack").isFile && File(d, "ack").readText().startsWith("$s\n"))) Thread.sleep(100)
                answers += File(d, "ack").readText()
            }
        }
        // Runs on the test thread and returns once the driver sends quit.
        remoteDrive(d, null, XTREAM)
        driver.join()
        // Each answer is the step's line followed by its result; an unknown step gets an error
        // line and the drive keeps going.
        assertEquals(listOf("page Movies\nok\n", "shot movies\nmovies.png\n", "state\nwatching null; feedback closed\n", "nonsense\nerror: unknown step: nonsense\n"), answers)
        assertEquals(listOf("movies.png"), d.pictures())
    }

    @Test
    fun connectionsPlaysAChannelOnCommand() {
        val h = Home("connections")
        try {
            h.playlist("Demo", XTREAM)
            val d = dir("connections")
            val seen = mutableListOf<String>()
            val driver = thread {
                val status = File(d, "status")
                // Waits with no time limit until the status file exists and the events show 22
                // channels, before asking to play channel 1.
                while (!(status.isFile && "channels: 22" in File(d, "mac-events.txt").readText())) Thread.sleep(200)
                File(d, "cmd").writeText("play 1")
                val until = System.currentTimeMillis() + 30_000
                // Gives playback up to 30 s; the status read after that is recorded even if it
                // never says playing.
                while (System.currentTimeMillis() < until && !status.readText().startsWith("playing")) Thread.sleep(200)
                seen += status.readText().trim()
                File(d, "cmd").writeText("quit")
            }
            printed { connectionsDrive(d, API, h.email, "Test Mac") }
            driver.join()
            assertEquals(listOf("playing 1 Demo One"), seen)
            assertTrue("connections drive: signed in as Test Mac: true" in File(d, "mac-events.txt").readText())
        } finally { h.done() }
    }

    @Test
    fun theProviderCardShowsAndKeepsNotes() {
        val h = Home("provider")
        try {
            val id = h.playlist("Demo", XTREAM)
            val d = dir("provider")
            val out = printed { providerDrive(d, API, h.email) }
            assertTrue(Regex("""provider: typed date cleared: the end is \d{4}-\d\d-\d\d""").containsMatchIn(out) && "the account has them: true" in out, out)
            val card = h.call("GET", "/playlists").jsonArray.single { it.jsonObject["id"]!!.jsonPrimitive.content == id }.jsonObject["provider"]!!.jsonObject
            // The notes are kept as one string with newline separators.
            assertEquals("Ask for Sam.\nRenews on the 1st.\nSaved on the Mac.", card["notes"]!!.jsonPrimitive.content)
            assertEquals(5, d.pictures().size)
        } finally { h.done() }
    }

    @Test
    fun eachProfileKeepsItsOwnSettings() {
        val h = Home("profilesettings")
        try {
            h.playlist("Demo", XTREAM)
            val bea = h.profile("Bea")
            h.profile("Ash")
            val out = printed { profileSettingsDrive(dir("profilesettings"), API, h.email) }
            assertTrue("Bea played Demo One and chose Green here, synced: accent Green" in out, out)
            assertTrue("chose Ash, before any sync: accent Blue" in out, out)
            // Picks Bea's accent setting from the account's synced settings.
            val accent = h.items("setting").single { it["profile"]!!.jsonPrimitive.content == bea && it["key"]!!.jsonPrimitive.content == "accent" }
            assertEquals("Green", accent["value"]!!.jsonPrimitive.content)
        } finally { h.done() }
    }

    @Test
    fun theTimeThisScreenLastPlayedReachesTheAccountAndIsKept() {
        val h = Home("lastwatched")
        try {
            h.playlist("Demo", XTREAM)
            val out = printed { lastWatchedDrive(dir("lastwatched"), API, h.email) }
            assertTrue("lastwatched: RESULT true" in out, out)
        } finally { h.done() }
    }

    @Test
    fun oneAllAndSearchsPlaylistChooser() {
        val h = Home("rail")
        try {
            h.playlist("Provider A", XTREAM)
            h.playlist("Provider B", PORTAL)
            val d = dir("rail")
            val out = printed { railDrive(d, API, h.email) }
            assertTrue("Back goes somewhere: false" in out && """the profile's item: {"playlist":"@all"}""" in out, out)
            assertTrue("search narrowed to Provider B" in out && "clicked Search all playlists: narrowed to all playlists" in out, out)
            assertEquals(11, d.pictures().size)
        } finally { h.done() }
    }

    @Test
    fun anAdultFilmLeavesNoHistory() {
        val h = Home("adulthistory")
        try {
            val d = dir("adulthistory")
            // The stub directory is resolved against the working directory the tests run in.
            val out = printed { adultHistoryDrive(d, API, XTREAM.host, h.email, File("stubs/d1")) }
            assertTrue("adulthistory: RESULT true" in out, out)
            assertEquals(listOf("home.png"), d.pictures())
        } finally { h.done() }
    }

    @Test
    fun familyHelpInTheWindow() {
        val d = dir("familyhelp")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val f = File.createTempFile("out", ".txt")
        // A child JVM on the same classpath, run under xvfb-run -a for a virtual X display, with
        // stdout and stderr both written to the temp file.
        val p = ProcessBuilder("xvfb-run", "-a", java, "-cp", System.getProperty("java.class.path"), FamilyHelpRun::class.java.name, d.path)
            .redirectErrorStream(true).redirectOutput(f).start()
        // Fails if the child has not finished within three minutes.
        assertTrue(p.waitFor(3, TimeUnit.MINUTES))
        val out = f.readText().also { println(it) }
        // Exit code 0 comes from FamilyHelpRun's exitProcess(0) after the drive returns.
        assertEquals(0, p.exitValue(), out)
        assertTrue("familyhelp: PASS native removal revokes helper with 404" in out && "familyhelp: PASS native window Escape closes sheet" in out, out)
        assertEquals(4, d.pictures().size)
    }
}

object FamilyHelpRun {
    /**
     * exitProcess ends the child JVM even when threads the drive started are still running.
     */
    @JvmStatic fun main(args: Array<String>) { familyHelpDrive(File(args[0]), API, XTREAM.host); kotlin.system.exitProcess(0) }
}

/*
 * Runs drives against a throwaway account that is set up from the phone side, and checks what each
 * drive printed and which pictures it saved. run makes the account and posts each playlist in
 * order, so the first config becomes "List 1", the second "List 2", and so on. It then optionally
 * posts sync items and calls the drive with standard output captured. After that it hands back the
 * printed text and the drive's folder. fp turns a config into the key prefix that the synced items
 * use, and pictures checks that the named PNGs were written.
 */
package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import tv.lorvizo.screens.data.API
import tv.lorvizo.screens.data.Phone

/** The drives that sign in from the phone to an account holding the test provider's playlists. */
class LineupDrivesTest {
    /**
     * The xtream playlist. Its fp begins the keys of the hidden group and the progress item in the
     * tests below.
     */
    private val xtream = """{"kind":"xtream","host":"http://127.0.0.1:8700","username":"demo","password":"demo"}"""
    /**
     * The stalker portal playlist. Only the groups test adds it, as List 2.
     */
    private val portal = """{"kind":"stalker","portal":{"url":"http://127.0.0.1:8720/stalker_portal/c","mac":"00:1A:79:12:AB:CD","serial":"123456N654321"}}"""

    /** Runs [drive] for a fresh account with [playlists] (and [items] synced first), and gives back what it printed and its folder. */
    private fun run(name: String, playlists: List<String>, items: String? = null, drive: (File, String) -> Unit): Pair<String, File> {
        // nanoTime makes each email new, so every run starts from an account with no earlier
        // playlists or marks.
        val email = "$name-${System.nanoTime()}@example.com"
        val phone = Phone(email)
        try {
            runBlocking {
                playlists.forEachIndexed { i, c -> phone.api.call("POST", "/playlists", Json.parseToJsonElement("""{"name":"List ${i + 1}","config":$c}""")) }
                // The literal PROFILE in the items is replaced by the id of the account's first
                // profile before they are synced.
                items?.let { phone.api.call("POST", "/sync", Json.parseToJsonElement(it.replace("PROFILE", profile(phone)))) }
            }
            val dir = Files.createTempDirectory(name).toFile()
            val was = System.out
            val out = java.io.ByteArrayOutputStream()
            // Autoflush is on so that everything the drive prints reaches the buffer before
            // standard output is restored.
            System.setOut(java.io.PrintStream(out, true))
            // The real standard output comes back even when the drive throws.
            try { drive(dir, email) } finally { System.setOut(was) }
            // The captured text is echoed to the real output so that it still shows in the test
            // log, then paired with the folder.
            return out.toString().also(::println) to dir
        } finally {
            // Runs on success and on failure, after the output has been restored.
            phone.done()
        }
    }

    /**
     * toString on a JsonPrimitive keeps the JSON quotes, so they are trimmed: "\"p1\"" becomes p1.
     * An empty profile list throws at index 0.
     */
    private fun profile(phone: Phone): String =
        (phone.get("/profiles") as kotlinx.serialization.json.JsonArray).let { (it[0] as kotlinx.serialization.json.JsonObject)["id"].toString().trim('"') }

    private fun fp(config: String) = tv.lorvizo.source.SourceConfig.decode(config).fp

    /**
     * File.length is 0 for a missing file, so a picture that was never written fails the same way
     * as an empty one, with its name as the message.
     */
    private fun pictures(dir: File, vararg names: String) = names.forEach { assertTrue(File(dir, "$it.png").length() > 0, it) }

    @Test
    fun sportsShowsTheGamesOfTheShownGroupsAndAFollowedLeagueComesFirst() {
        // The account hides the provider's Sports group, where every sports channel is.
        val hide = """{"items":[{"kind":"group","key":"${fp(xtream)}/2","profile":"","value":{"hidden":true}}]}"""
        // The Sports group is the provider's group 2, which is why the hidden key is fp/2 with an
        // empty profile.
        val (out, dir) = run("sports", listOf(xtream), hide) { dir, email -> sportsDrive(dir, API, email) }
        pictures(dir, "mac-sports-group-hidden", "mac-sports", "mac-sports-following", "mac-home-sports")
        // The drive is expected to print the board first as the account left it, then with every
        // group shown and the hidden one counted as brought back.
        assertTrue("sports: as the account's marks leave it: \n" in out && "every group shown (1 brought back): On now:" in out, out)
        assertTrue(Regex("""sports: following Formula 1: \[\(Following, Formula 1\)""").containsMatchIn(out), out)
        assertTrue("the adult channel (Late Sports Night) shows a game: false" in out, out)
        assertTrue("follows []" in out && File(dir, "mac-events.txt").length() > 0, out)
    }

    @Test
    fun groupsRenamedOnTheMacSyncAndEachPlaylistShowsItsOwn() {
        val (out, dir) = run("groups", listOf(xtream, portal)) { dir, email -> groupsDrive(dir, API, email) }
        pictures(dir, "movies-groups", "movies-group-grid", "series-marks", "movies-other-playlist")
        assertTrue(Regex("""groups: List 1: 8 movie groups.*; 5 series groups""").containsMatchIn(out), out)
        assertTrue(Regex("""renamed Action on the Mac and synced: \[.*Named on the Mac""").containsMatchIn(out), out)
        assertTrue(Regex("""chose List 2: choice \S+; 4 movie groups""").containsMatchIn(out), out)
    }

    @Test
    fun aGroupHiddenInTheManagerIsTheAccountsAtOnce() {
        val (out, dir) = run("manage", listOf(xtream)) { dir, email -> manageDrive(dir, API, email, "News") }
        pictures(dir, "settings-live", "manage", "manage-hidden-here", "manage-channels")
        assertTrue("""hid News (3) here and synced: the account's item is {"hidden":true}, nothing left to send: true""" in out, out)
        assertTrue("Adults Only (locked)" in out, out)
    }

    @Test
    fun aSeriesLeftPartWayOpensOnItsPageAtBothSizes() {
        val series = tv.lorvizo.source.VodItem("3002", tv.lorvizo.source.VodKind.Series, "Breaking Bad", "s:202", null, genres = listOf("Crime"))
        val place = Json.encodeToString(tv.lorvizo.screens.ui.Library.Kept.serializer(),
            tv.lorvizo.screens.ui.Library.Kept(300_000, 634_000, false, 1, 2, 1, kotlinx.serialization.json.JsonPrimitive(series.encode())))
        // The key is the playlist fp, then series, then the title's id. The value is the Kept
        // record with the series encoded inside it.
        val items = """{"items":[{"kind":"progress","key":"${fp(xtream)}/series/3002","profile":"PROFILE","value":$place}]}"""
        val (out, dir) = run("titleline", listOf(xtream), items) { dir, email -> titleLineDrive(dir, API, email) }
        pictures(dir, "series-1440", "details-1440", "series-960", "details-960")
        assertTrue("titleline: Continue Watching: Breaking Bad ([Crime])" in out, out)
    }

    @Test
    fun aFollowedLeagueLeadsTheBoardAndHomesRow() {
        val (out, dir) = run("sportsplus", listOf(xtream)) { dir, email -> sportsPlusDrive(dir, API, email) }
        pictures(dir, "sportsplus-board", "sportsplus-home")
        assertTrue("sportsplus: all ok" in out && "FAIL" !in out, out)
        assertTrue(Regex("""sportsplus: Home's cards: Formula 1 -> (Practice|Qualifying|Grand Prix|Race Review) live=(true|false)""").containsMatchIn(out), out)
    }

    @Test
    fun titlePagesShowTheirLogoCastAndTitlesLikeThem() {
        val (out, dir) = run("titleart", listOf(xtream)) { dir, email -> titleArtDrive(dir, API, email) }
        pictures(dir, "mac-01-home-showcase-logo", "mac-02-title-page-logo-cast-more-like-this", "mac-03-person",
            "mac-04-dark-logo-and-no-more-like-this", "mac-05-home-because-you-watched")
        // The regex needs at least one title with a logo, since [1-9]\d* rules out 0.
        assertTrue(Regex("titleart: art known for [1-9]\\d* titles with a logo").containsMatchIn(out) && "FAILED" !in out && "titleart: RESULT done" in out, out)
    }
}

/*
 * Checks --matching end to end through a real account on the local account service. The test
 * points user.home at a temporary folder and signs in by email code. It then adds three playlists:
 * A is xtream, B is the portal and C is xtream on 8701. The portal's session token is shared under
 * B. It stores one list item and one favourite, syncs, and runs matching online and then offline,
 * comparing the A → C section of report.md between the two runs. The account is deleted and
 * user.home restored in the finally block.
 */
package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.account.AccountApi
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.portal.MemorySessions
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Store
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.StalkerSource
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * --matching through its own pass: the account (fake-api 8787) of this Mac holds fake-xtream on its main and backup
 * addresses and fake-stalker over a shared session; each is loaded into its folder and compared in report.md.
 */
class MatchingDriveTest {
    @Test
    fun theAccountsPlaylistsAreLoadedAndCompared() = runBlocking {
        // Saved here and put back in the finally block, so that later tests see the real home.
        val home = System.getProperty("user.home")
        // Set before Local() is built, so the account's files land in the temporary home.
        System.setProperty("user.home", Files.createTempDirectory("matching-home").toFile().path)
        val local = Local()
        val store = Store(local.dir)
        val account = Account(ThisMac.Service.LOCAL_URL, local.dir, store, EventLog(), ThisMac)
        val email = "matching-${System.nanoTime()}@example.com"
        val start = account.start()
        // The code read back from emailCode is asserted non-null with !!, so the test throws if
        // none is found.
        account.emailSignIn(start, email, account.emailCode(email)!!, emptyMap())
        // The token is read at each call, so it follows whatever token the account holds at that
        // moment.
        val api = AccountApi(ThisMac.Service.LOCAL_URL) { account.saved?.token }
        try {
            val xtream = SourceConfig.Xtream("http://127.0.0.1:8700", "demo", "demo")
            val portal = SourceConfig.Stalker(PortalConfig("http://127.0.0.1:8720/stalker_portal/c", "00:1A:79:12:AB:CD", "123456N654321"))
            // The order fixes the ids: 0 is A, 1 is B (the portal), 2 is C.
            val ids = listOf(xtream, portal, xtream.copy(host = "http://127.0.0.1:8701")).map { c ->
                api.call("POST", "/playlists", buildJsonObject {
                    put("config", Json.parseToJsonElement(SourceConfig.encode(c))); put("sourceFp", c.fp)
                }).jsonObject["id"]!!.jsonPrimitive.content
            }
            // The portal's owner shares the session it signed in with.
            val sessions = MemorySessions()
            // Loading the lineup signs in to the portal and leaves its token in sessions, which
            // the next line requires to be non-null.
            StalkerSource(portal.portal, sessions).loadLineup()
            api.keepPortalSession(ids[1], sessions.token!!)
            // Something of A's on my list, and a favourite channel.
            val inception = VodItem("1001", VodKind.Movie, "Inception", "101", null, year = 2010, tmdbId = 27205)
            // Keyed by A's fp and the movie's id, so the report can look for the same title on C.
            store.put(account.profileId, "mylist", "${xtream.fp}/movie/1001", buildJsonObject { put("item", inception.encode()) })
            store.put(account.profileId, "favourite", "${xtream.fp}/1", buildJsonObject { put("channelName", "Demo One") })
            account.sync()

            val dir = Files.createTempDirectory("matching").toFile()
            matching(dir, "first", 1, 4, false)
            // More than 2 bytes means each channels.json holds more than an empty array.
            for (label in listOf("A", "B", "C")) assertTrue(File(dir, "$label/channels.json").length() > 2, label)
            val report = File(dir, "report.md").readText()
            val channels = Json.parseToJsonElement(File(dir, "A/channels.json").readText()).let { (it as JsonArray).size }
            // The same provider on its backup address: every channel by its guide id.
            val ac = report.substringAfter("## A → C").substringBefore("## ")
            // Every channel of A found on C by guide id: the count equals A's channel count, at
            // 100%.
            assertTrue(ac.contains("| GuideId | $channels | 100% |"), ac)
            assertTrue(report.contains("## B → A") && report.contains("## Titles, A looked for on C"), report)
            val mine = report.substringAfter("## Alex's things")
            assertTrue(mine.contains("| mylist | A | C | 1 | 1 (100%) |") && mine.contains("| favourite | A | C | 1 | 1 (100%) |"), mine)
            assertTrue(File(dir, "episodes.md").readText().contains("## Episodes, A and C"))
            // Offline, the folders alone give the same comparison.
            File(dir, "report.md").delete()
            // With the folders already there, this run has to rebuild an identical A → C section.
            matching(dir, "first", 0, 0, true)
            assertEquals(ac, File(dir, "report.md").readText().substringAfter("## A → C").substringBefore("## "))
        } finally {
            // Runs even when an assertion fails, so the account does not stay behind.
            api.call("DELETE", "/account", buildJsonObject { put("confirm", email) })
            System.setProperty("user.home", home)
        }
    }
}

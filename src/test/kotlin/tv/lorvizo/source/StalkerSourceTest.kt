/*
 * Runs StalkerSource against a fake portal on port 8720, reading its handshake count and driving
 * its expire and end switches through plain GETs under /admin. One test walks a whole catalogue:
 * the lineup, a guide window, archive and live addresses, VOD paging, search, and series seasons
 * and episodes. The other checks token renewal through MemorySessions, and checks that a
 * HeldSession stops its ProviderLoad instead of signing in again.
 */
package tv.lorvizo.source

import java.io.File
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.HeldSession
import tv.lorvizo.mac.ProviderLoad
import tv.lorvizo.portal.MemorySessions
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.portal.PortalException

/** A Stalker portal through StalkerSource, against stubs/fake-stalker.py on 8720. */
class StalkerSourceTest {
    private val base = "http://127.0.0.1:8720"
    private val config = PortalConfig("$base/stalker_portal/c", "00:1A:79:12:AB:CD", "123456N654321")
    private fun admin(what: String) = URL("$base/admin/$what").readText()
    /**
     * Pulls the number out of the state text with a regex, and the !! fails the test outright if
     * the state has no handshakes field.
     */
    private fun handshakes() = Regex("\"handshakes\": *(\\d+)").find(admin("state"))!!.groupValues[1].toInt()

    @Test
    fun aPortalsCatalogueLoads() = runBlocking {
        val source = StalkerSource(config)
        val lineup = source.loadLineup()
        assertEquals(6, lineup.channels.size)
        val news = lineup.channels.first()
        assertEquals("Harbour News", news.name)
        assertEquals("News", lineup.groups.first { it.id == news.groupId }.title)
        // Harbour News has 72 hours of archive and Kids Corner has none, so archiveHours is set
        // per channel.
        assertEquals(72, news.archiveHours)
        assertEquals("$base/logos/101.png", news.logo)
        assertEquals(0, lineup.channels.first { it.name == "Kids Corner" }.archiveHours)

        // The guide from six hours back: programmes that have ended, the one on now and later ones.
        val now = System.currentTimeMillis() / 1000
        val shows = mutableListOf<SourceProgramme>()
        source.streamGuide(lineup.channels.map { GuideChannel(it.id, it.epgId) }, now - 6 * 3600, now + 3 * 3600) { shows += it }
        val harbour = shows.filter { it.channelId == news.id }.sortedBy { it.start }
        // Every channel in the lineup must yield at least one programme in the nine-hour window,
        // which runs from six hours back to three ahead.
        assertEquals(lineup.channels.size, shows.map { it.channelId }.distinct().size)
        // The last Harbour programme that stopped by now is the newest one that is past, and its
        // start second goes into the archive address.
        val past = harbour.last { it.stop <= now }
        assertTrue(source.pastStream(news, past).url.contains("/archive/101.ts?start=${past.start}"))
        assertTrue(source.liveStream(news).url.startsWith("$base/live/101.ts?play_token="))

        // Films and series, with paging, search, seasons and episodes.
        val categories = source.vodCategories()
        val adult = categories.first { it.id == "m:19" }
        assertTrue(adult.censored && adult.kind == VodKind.Movie)
        val page = source.vodPage(adult.id, 2)
        // 80 titles over 6 pages means 14 a page, since 5 pages would hold only 70, so page 2 is
        // full with 14.
        assertEquals(80 to 6, page.total to page.pages)
        assertEquals(14, page.items.size)
        val found = source.searchVod("hours 57")
        assertEquals(listOf("After Hours 57"), found.map { it.title })
        assertTrue(source.filmStream(found.single()).url.startsWith("$base/vod/1957.mp4?play_token="))
        val series = source.vodPage("s:29", 1).items.first()
        assertEquals(VodKind.Series, series.kind)
        val season = source.seasons(series).single()
        val episodes = source.episodes(series, season)
        assertEquals(listOf("Paper One", "Paper Two", "Paper Three", "Paper Four"), episodes.map { it.title })
        assertTrue(source.episodeStream(episodes[1]).url.contains("/vod/${episodes[1].id}.mp4?play_token="))
    }

    @Test
    fun anExpiredTokenIsRenewedAndAnEndedSessionStops() = runBlocking {
        // Renewal: the portal refuses the expired token, the source signs in again and repeats the call.
        val lines = mutableListOf<String>()
        val sessions = MemorySessions()
        val source = StalkerSource(config, sessions, null) { lines += it }
        source.loadLineup()
        val first = sessions.token
        val before = handshakes()
        admin("expire")
        assertEquals(6, source.loadLineup().channels.size)
        // Exactly one more handshake: the renewal signs in once, and the repeated call needs no
        // more.
        assertEquals(before + 1, handshakes())
        assertTrue(sessions.token != first && lines.any { "signing in again" in it }, "$lines")

        // HeldSession hands out only the token it holds: once the portal ends that session, the source
        // clears the token, and HeldSession stops the load and the call.
        val load = ProviderLoad("held", File("unused"), "")
        val borrowed = StalkerSource(config, HeldSession(sessions.token!!, load), null) {}
        assertEquals(6, borrowed.loadLineup().channels.size)
        admin("end")
        val signIns = handshakes()
        assertFailsWith<PortalException> { borrowed.vodCategories() }
        assertTrue(load.stopped)
        // The count is unchanged, so the held session gave up without signing in.
        assertEquals(signIns, handshakes())
    }
}

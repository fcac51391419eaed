/*
 * Checks the playlist readers against fixed text and a local test provider. M3u.parse turns list
 * text plus the list's own address into a lineup and a guide address, and M3uSource fetches and
 * parses over HTTP. XtreamSource pages categories, and the test cross-checks those pages against
 * their own totals. The fetch and Xtream tests need the provider listening at SERVER.
 */
package tv.lorvizo.source

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The rules the playlist jobs rest on: reading M3U lists, and paging an Xtream server's titles (against the test provider). */
class SourceRulesTest {
    @Test
    fun m3uGivesNamesGroupsAndAddressesAndSaysWhatIsWrong() {
        // The text opens with a byte-order mark before #EXTM3U, yet its url-tvg still becomes the
        // guide, so the mark is passed over. Both the group title and the name hold commas, and
        // the name is taken after the comma that ends the attributes, so "News One, Late" stays
        // whole.
        val list = M3u.parse("\uFEFF#EXTM3U url-tvg=\"http://guide.test/xmltv.xml\"\n" +
            "#EXTINF:-1 tvg-id=\"one.demo\" tvg-logo=\"http://logo.test/1.png\" group-title=\"News, World\",News One, Late\n" +
            "http://tv.test/live/1.ts\n" +
            "#EXTINF:-1,Plain\n#EXTVLCOPT:http-user-agent=x\nlive/2.ts\n", "http://tv.test/lists/my.m3u")
        val (one, plain) = list.lineup.channels
        assertEquals(listOf("News One, Late", "Plain"), listOf(one.name, plain.name))
        assertEquals(listOf(SourceGroup("News, World", "News, World")), list.lineup.groups)
        assertEquals("News, World" to null, one.groupId to plain.groupId)
        assertEquals("one.demo", one.epgId)
        // The relative "live/2.ts" resolves against the list's address, taking the place of my.m3u
        // inside /lists/, and the #EXTVLCOPT line between is not read as the address.
        assertEquals("http://tv.test/lists/live/2.ts", plain.url)
        assertEquals("http://guide.test/xmltv.xml", list.guide)
        assertEquals(PlaylistProblems.WEB_PAGE, assertFailsWith<PlaylistException> { M3u.parse("<!DOCTYPE html><html></html>", "x") }.message)
        assertEquals(PlaylistProblems.NO_CHANNELS, assertFailsWith<PlaylistException> { M3u.parse("#EXTM3U\n", "x") }.message)
    }

    @Test
    fun m3uFetchedFromTheProvider() = runBlocking {
        val ok = M3uSource("$SERVER/m3u/ok.m3u").loadLineup()
        assertTrue(ok.channels.any { it.name == "Demo One" && it.groupId == "Demo" } && ok.channels.any { it.name == "Demo Refused" })
        val refused = assertFailsWith<PlaylistException> { M3uSource("$SERVER/m3u/refused.m3u").loadLineup() }
        // A refused fetch surfaces as the same message PlaylistProblems.forStatus gives for a 401.
        assertEquals(PlaylistProblems.forStatus(401), refused.message)
    }

    @Test
    fun xtreamPagesCoverACategoryOnceEach() = runBlocking {
        val source = XtreamSource(SourceConfig.Xtream("$SERVER/big", "demo", "demo"))
        val category = source.vodCategories().first { it.title == "Big Movies 1" }
        val first = source.vodPage(category.id, 1)
        assertTrue(first.pages > 1, "${first.total} titles in ${first.pages} pages")
        // Reading every page from 1 to pages must add up to total titles with no id twice, and one
        // page past the end comes back empty rather than failing.
        val all = (1..first.pages).flatMap { source.vodPage(category.id, it).items }
        assertEquals(first.total, all.size)
        assertEquals(all.size, all.map { it.id }.toSet().size)
        assertTrue(all.all { it.kind == VodKind.Movie && it.categoryId == category.id })
        assertTrue(source.vodPage(category.id, first.pages + 1).items.isEmpty())
        // Series categories page the same way, and their seasons and episodes follow.
        val street = source.vodPage("s:201", 1).items.first { it.title == "Quiet Street" }
        val seasons = source.seasons(street)
        assertEquals(listOf(1, 2), seasons.map { it.number })
        assertEquals((1..8).toList(), source.episodes(street, seasons[0]).map { it.number })
    }

    companion object {
        const val SERVER = "http://127.0.0.1:8700"
    }
}

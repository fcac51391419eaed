/*
 * Checks the sports board that Sports.of builds from channels, a guide keyed by channel id,
 * follows and a time. It also checks the adult marks from AdultContent, which ManageLineup.groups
 * then lists. Every programme here runs two hours, so whether a game is on now, later or over
 * follows from its start against now.
 */
package tv.lorvizo.sports

import kotlin.test.Test
import kotlin.test.assertEquals
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.source.SourceProgramme

/** The sports board and the line-up's adult rules, as the sports and manage drives read them. */
class SportsRulesTest {
    private val groups = listOf(SourceGroup("2", "Sports"), SourceGroup("5", "Adults Only"), SourceGroup("6", "Empty"))
    private val channels = listOf(SourceChannel("1", "Sports One", groupId = "2"), SourceChannel("2", "Racing Live", groupId = "2"),
        SourceChannel("3", "Late Sports Night", groupId = "5"))

    @Test
    fun theBoardGathersAGameFromEveryChannelAndPutsFollowsFirst() {
        val now = 1_000_000L
        fun p(ch: String, title: String, start: Long) = SourceProgramme(ch, start, start + 7200, title)
        val guide = mapOf(
            "1" to listOf(p("1", "Formula 1: Grand Prix", now - 600), p("1", "Morning Coffee", now + 6600), p("1", "Bay Stars v Lake Hawks", now + 7200)),
            "2" to listOf(p("2", "Formula 1: Grand Prix", now - 600), p("2", "Formula 1: Qualifying", now - 9000)),
            "3" to listOf(p("3", "Premier League: Late Kick-off", now)),
        )
        val open = Sports.of(channels.take(2), guide, emptyList(), now)
        // Grand Prix runs from now-600 to now+6600 on both channels and shows once, with its
        // league prefix cut off. Qualifying ended at now-1800 and Morning Coffee is not on the
        // board, so only two games remain.
        assertEquals(listOf("Grand Prix", "Bay Stars v Lake Hawks"), open.board.games.map { it.title })
        assertEquals(listOf("Sports One", "Racing Live"), open.channels(open.board.games[0]).map { it.name })
        assertEquals(listOf("On now", "Later"), open.board.sections.map { it.title })
        // In "Bay Stars v Lake Hawks" the away side is the name after the v.
        assertEquals("Lake Hawks", open.board.games[1].away)
        val f1 = SportsFollow.league("formula 1")
        val following = Sports.of(channels, guide, listOf(f1), now)
        // Following formula 1 puts a Following section first, grouped under the prefix as the
        // title writes it, Formula 1.
        assertEquals("Following" to "Formula 1", following.board.sections[0].let { it.title to it.groups[0].title })
        assertEquals(listOf("Grand Prix"), following.board.forHome().map { it.title })
        assertEquals(true, SportsHomeCard(f1, following.board.games[0], null).isLive(now))
    }

    @Test
    fun adultGroupsLockUnlessAllowedAndAnswersSayOtherwise() {
        val found = AdultContent.of(groups, channels + SourceChannel("4", "XXX Night", groupId = "2"), setOf("3"))
        // Only group 5 and channel 4 come back. XXX Night is flagged on its own though its group,
        // Sports, is not, and Empty stays unflagged.
        assertEquals(setOf("5") to setOf("4"), found.groups to found.channels)
        val marked = groups.map { it.copy(adult = it.id in found.groups) }
        val listed = ManageLineup.groups(marked, channels, mapOf("2" to LineupSync.Marks(true)), mapOf("2" to LineupSync.Marks(true)), false) { false }
        // Empty, which has no channels, is not listed.
        assertEquals(listOf(ManageLineup.Group("2", "Sports", false, false, 1), ManageLineup.Group("5", "Adults Only", true, true, 1)), listed)
    }
}

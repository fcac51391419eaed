/*
 * Builds a ChannelIndex and a TitleIndex from small lists, then checks which MatchedBy each find
 * reports and which candidates it returns. For channels, a guide id counts first, then the name
 * within the same country prefix, then the name anywhere. For titles, a TMDB id counts first, then
 * the name with its year, then the name alone when one side has no year. A found result with more
 * than one candidate counts as ambiguous.
 */
package tv.lorvizo.match

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** How the matching drive finds one provider's channels and titles on another. */
class MatchRulesTest {
    @Test
    fun aGuideIdCountsBeforeTheNameThenTheCountry() {
        val there = ChannelIndex(listOf(
            MatchChannel("1", "UK: BBC One FHD", "bbc1.uk"),
            MatchChannel("2", "BBC One", "bbc1.uk"),
            MatchChannel("3", "Sports One", "other.id"),
            MatchChannel("4", "|NL| Sports One HD", null),
            MatchChannel("5", "##### UK #####"),
        ))
        // The guide id wins over a name that differs.
        val byGuide = there.find(MatchChannel("x", "BBC 1 London", " BBC1.UK "))
        assertEquals(MatchedBy.GuideId, byGuide.by)
        assertEquals(listOf("1", "2"), byGuide.candidates.map { it.id })
        // No guide id: the name in the same country, else the name anywhere.
        val nl = there.find(MatchChannel("y", "NL: Sports One", "0"))
        assertEquals(MatchedBy.NameAndCountry to listOf("4"), nl.by to nl.candidates.map { it.id })
        // No DE row exists, so both Sports One rows match by name.
        val de = there.find(MatchChannel("z", "DE: Sports One"))
        assertEquals(MatchedBy.Name to 2, de.by to de.candidates.size)
        // The kind of a row is read from the shape of its name.
        assertEquals(RowKind.Info, MatchChannel("5", "##### UK #####").key.kind)
        assertEquals(RowKind.AllDay, MatchChannel("6", "24/7 Friends").key.kind)
        assertEquals(RowKind.Event, MatchChannel("7", "PPV 3: Boxing").key.kind)
        assertFalse(there.find(MatchChannel("w", "Kids Club")).found)
        // A blank guide id counts as none.
        assertEquals(null, ChannelIndex.guideId(" "))
    }

    @Test
    fun titlesGoByTmdbIdThenNameAndYear() {
        val there = TitleIndex(listOf(
            MatchTitle("10", false, "EN - The Godfather (1972) 4K", null, null),
            MatchTitle("11", false, "Lanterns", 2015, null),
            MatchTitle("12", false, "Inception", 2010, 27205),
            MatchTitle("13", true, "Lanterns", 2015, null),
        ))
        // The leading "The" and the year in brackets come out of the name: the key is godfather
        // with 1972.
        assertEquals("godfather" to 1972, there.find(MatchTitle("a", false, "Godfather", null, null)).candidates.single().key.let { it.title to it.year })
        assertEquals(MatchedBy.NameAndYear, there.find(MatchTitle("b", false, "The Godfather", 1972, null)).by)
        assertEquals(MatchedBy.TmdbId, there.find(MatchTitle("c", false, "Origin", 2011, 27205)).by)
        // The same name a year off is another title; without a year on one side, the name is enough.
        assertEquals(MatchedBy.Nothing, there.find(MatchTitle("d", false, "Lanterns (2016)", null, null)).by)
        // Case is ignored; row 13, which differs in the boolean field, is not a candidate.
        val any = there.find(MatchTitle("e", false, "LANTERNS", null, null))
        assertEquals(MatchedBy.Name to listOf("11"), any.by to any.candidates.map { it.id })
        // The country prefix, the part after the colon and the year are dropped, and the rest is
        // lower-cased.
        assertEquals("lanterns 3", SameNames.searchText("NL: Lanterns 3: Homecoming (2020)"))
        // Folding drops case and collapses the double space, so "hours 57" is found inside the
        // longer text.
        assertTrue(SearchText.matches("After Hours 57", SearchText.fold("HOURS  57")))
    }

    @Test
    fun severalCandidatesAreAmbiguous() {
        val there = ChannelIndex(listOf(MatchChannel("1", "Demo Nine HD"), MatchChannel("2", "Demo Nine FHD"), MatchChannel("3", "Demo One")))
        val nine = there.find(MatchChannel("x", "Demo Nine"))
        // "Demo Nine HD" and "Demo Nine FHD" both match "Demo Nine", so the result is found and
        // ambiguous.
        assertTrue(nine.ambiguous && nine.found)
        assertFalse(there.find(MatchChannel("y", "demo one")).ambiguous)
        val titles = TitleIndex(listOf(MatchTitle("1", true, "Quiet Street", 2019, null), MatchTitle("2", true, "Quiet Street (2021)", null, null)))
        // With no year on the sought title, both rows match by name alone.
        val street = titles.find(MatchTitle("z", true, "Quiet Street", null, null))
        assertEquals(MatchedBy.Name, street.by)
        assertTrue(street.ambiguous)
    }
}

/*
 * Pins the edges of UpdateTiming.due and the recent-searches rule of LastPlace.searched with fixed
 * numbers, without any clock or storage.
 */
package tv.lorvizo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import tv.lorvizo.settings.LastPlace
import tv.lorvizo.update.UpdateTiming

/** The rules the shared small packages hold for the jobs: update timing, recent searches. */
class SharedRulesTest {
    @Test
    fun updatesAreCheckedWhenDue() {
        // A fixed epoch time in milliseconds, so each case is exact and does not depend on when
        // the test runs.
        val now = 1_800_000_000_000L
        assertTrue(UpdateTiming.due(now, 0L, 900_000L))
        // 899_999 ms have passed, one short of the 900_000 interval, so no check is due yet.
        assertFalse(UpdateTiming.due(now, now - 899_999L, 900_000L))
        // Exactly the interval counts as due, because due compares with >=.
        assertTrue(UpdateTiming.due(now, now - 900_000L, 900_000L))
        // last lies 60 s after now, as when the clock was set back, so now < last makes it due
        // even with a 4-hour interval.
        assertTrue(UpdateTiming.due(now, now + 60_000L, 14_400_000L))
    }

    @Test
    fun aSearchGoesFirstOnceAndTheListStaysShort() {
        // Eight entries, which the assertions below treat as the most the list keeps.
        val recent = (1..8).map { "q$it" }
        // The query is expected trimmed and put first, with the oldest entry, q8, dropped so the
        // list stays at eight.
        assertEquals(listOf("made-up news") + (1..7).map { "q$it" }, LastPlace.searched(recent, " made-up news "))
        // "Q3" matches the stored "q3" regardless of case, so the old entry goes and the new one
        // leads as typed, keeping eight entries.
        assertEquals(listOf("Q3", "q1", "q2") + (4..8).map { "q$it" }, LastPlace.searched(recent, "Q3"))
        // A blank query is expected to leave the list exactly as it was.
        assertEquals(recent, LastPlace.searched(recent, "  "))
    }
}

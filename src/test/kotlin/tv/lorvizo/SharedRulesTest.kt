package tv.lorvizo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import tv.lorvizo.settings.LastPlace
import tv.lorvizo.update.UpdateTiming
import tv.lorvizo.words.English
import tv.lorvizo.words.Languages
import tv.lorvizo.words.Words

/** The rules the shared small packages hold for the jobs: language choice, update timing, recent searches. */
class SharedRulesTest {
    private val german = Words("de")
    private val french = Words("fr", ready = false)
    private val among = listOf(English, german, french)

    @Test
    fun languageComesFromSettingsThenTheMacThenEnglish() {
        fun pick(language: String?, locale: String, dev: Boolean = false, account: Set<String> = emptySet()) =
            Languages.resolve(language, locale, dev, account, among)
        assertSame(german, pick("de", "en-US"))
        assertSame(german, pick("", "de-AT"))
        assertSame(german, pick(null, "DE_ch"))
        assertSame(English, pick("it", "ja-JP"))
        // A language still being written counts only for dev builds and accounts let into it.
        assertSame(german, pick("fr", "de-DE"))
        assertSame(french, pick("fr", "de-DE", dev = true))
        assertSame(french, pick(null, "fr-CA", account = setOf("fr-FR")))
        assertSame(English, Languages.resolve("de", "de-DE", false, emptySet()))
    }

    @Test
    fun updatesAreCheckedWhenDueAndLaterHoldsThatBuildForADay() {
        val now = 1_800_000_000_000L
        assertTrue(UpdateTiming.due(now, 0L, 900_000L))
        assertFalse(UpdateTiming.due(now, now - 899_999L, 900_000L))
        assertTrue(UpdateTiming.due(now, now - 900_000L, 900_000L))
        assertTrue(UpdateTiming.due(now, now + 60_000L, 14_400_000L))
        assertTrue(UpdateTiming.heldByLater(120, now, 120, now - 3_600_000L))
        assertFalse(UpdateTiming.heldByLater(121, now, 120, now - 3_600_000L))
        assertFalse(UpdateTiming.heldByLater(120, now, 120, now - UpdateTiming.LATER_MS))
        assertFalse(UpdateTiming.heldByLater(120, now, null, 0L))
    }

    @Test
    fun aSearchGoesFirstOnceAndTheListStaysShort() {
        val recent = (1..8).map { "q$it" }
        assertEquals(listOf("made-up news") + (1..7).map { "q$it" }, LastPlace.searched(recent, " made-up news "))
        assertEquals(listOf("Q3", "q1", "q2") + (4..8).map { "q$it" }, LastPlace.searched(recent, "Q3"))
        assertEquals(recent, LastPlace.searched(recent, "  "))
    }
}

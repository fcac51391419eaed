package tv.lorvizo.match

import java.text.Normalizer

/** Search as people type it: case, accents and punctuation don't count, and every word must be there. */
object SearchText {
    private val marks = Regex("""\p{M}+""")
    private val gaps = Regex("""[^\p{L}\p{N}]+""")

    /** [text] in the form searches compare: lower case, no accents, words split by single spaces. */
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(marks, "").lowercase().replace(gaps, " ").trim()

    /** Whether every word of the [folded] query is in [text] ("hours 57" finds "After Hours 57"). */
    fun matches(text: String, folded: String): Boolean {
        if (folded.isEmpty()) return false
        val words = fold(text)
        return folded.split(' ').all { it in words }
    }
}

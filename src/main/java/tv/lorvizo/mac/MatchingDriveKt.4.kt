package tv.lorvizo.mac

import java.util.Random
import kotlin.math.abs
import tv.lorvizo.match.Match
import tv.lorvizo.match.MatchTitle
import tv.lorvizo.match.MatchedBy
import tv.lorvizo.match.SameNames

// Search check: a sample of x's titles (plus the given ones) is looked up on y, and a table of how
// they matched, which misses have the same name a year off, and some examples goes to `out`.
// Returns the shows that were found, each with its first candidate on y.
private suspend fun searchCheck(x: Provider, y: Provider, dans: List<MatchTitle>, n: Int, out: StringBuilder, say: (String) -> Unit): List<Pair<MatchTitle, MatchTitle>> {
    fun count(list: List<Map.Entry<MatchTitle, Match<MatchTitle>>>, test: (MatchTitle, Match<MatchTitle>) -> Boolean): String =
        list.count { (t, r) -> test(t, r) }.toString()

    // The fixed seed keeps the sample the same from run to run. `dans` is added after `take(n)`,
    // so it is never cut by `n`.
    val sample = (x.movies + x.series).filter { it.key.title.isNotEmpty() }.shuffled(Random(11)).take(n) + dans
    // Deduplicating on series plus id asks a title that is both sampled and given only once, and
    // keeps a movie and a show with the same id apart.
    val unique = sample.distinctBy { t -> t.series to t.id }
    val asked = unique
        .map { t -> t to y.lookup(t) }
        .filter { it.second != null }
        .associate { it.first to it.second!! }
    // Returns before writing the header, so nothing is written to `out` when no lookup answered.
    if (asked.isEmpty()) return emptyList()
    out.append("\n## Titles, ${x.label} looked for on ${y.label} (sample)\n\n")
    out.append("${asked.size} titles (${n} at random from ${x.label}'s first pages, and Robin's own), found among ${y.label}'s first pages or by its search.\n\n")
    out.append(row("", "movies", "shows"))
    out.append(row("---", "---", "---"))
    val (mo, se) = asked.entries.partition { !it.key.series }
    out.append(row("asked", mo.size, se.size))
    for (km in listOf(MatchedBy.TmdbId, MatchedBy.NameAndYear, MatchedBy.Name, MatchedBy.Nothing))
        out.append(row(km, count(mo) { _, r -> r.by == km }, count(se) { _, r -> r.by == km }))
    out.append(row("more than one candidate", count(mo) { _, r -> r.candidates.size > 1 }, count(se) { _, r -> r.candidates.size > 1 }))
    out.append(row("of those, several different years", count(mo) { _, r -> r.candidates.map { it.year }.toSet().size > 1 }, count(se) { _, r -> r.candidates.map { it.year }.toSet().size > 1 }))

    // Misses without a year are skipped, because the year-off check needs a year on both sides.
    val misses = asked.filter { (t, r) -> r.by == MatchedBy.Nothing && t.key.year != null }
    val nearby = misses.keys.mapNotNull { t ->
        val hit = y.search(SameNames.searchText(t.title))?.firstOrNull { c -> c.series == t.series && c.key.title == t.key.title && c.key.year != null && abs(c.key.year!! - t.key.year!!) == 1 }
        if (hit != null) t to hit else null
    }
    out.append(row("not found, but the same name a year off", nearby.count { !it.first.series }, nearby.count { it.first.series }))

    val examples = buildString {
        append("\nExamples (here → there):\n\n")
        // Fixed seeds keep the listed examples stable between runs.
        asked.entries.filter { it.value.found }.shuffled(Random(3)).take(12).forEach { (t, r) ->
            append("- ${r.by}: \"${t.title}\" (${t.year}) → ${r.candidates.take(3).joinToString { "\"${it.title}\" (${it.year})" }}\n")
        }
        nearby.take(5).forEach { (t, c) -> append("- a year off: \"${t.title}\" (${t.year}) / \"${c.title}\" (${c.year})\n") }
        asked.entries.filter { !it.value.found }.shuffled(Random(5)).take(8).forEach { (t, _) ->
            append("- not found: \"${t.title}\" (${t.year}), searched as \"${SameNames.searchText(t.title)}\"\n")
        }
    }
    out.append(examples)
    say("titles ${x.label} on ${y.label}: ${asked.size} asked, ${asked.values.count { it.found }} found")
    // Only shows are returned; found movies are left out.
    return se.filter { it.value.found }.map { (t, r) -> t to r.candidates.first() }
}

private fun row(vararg cells: Any): String = "| " + cells.joinToString(" | ") + " |\n"

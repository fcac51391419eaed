package tv.lorvizo.mac

import java.util.Random
import kotlinx.coroutines.delay
import tv.lorvizo.match.MatchTitle

private suspend fun episodesCheck(
    x: Provider, y: Provider, dans: Set<String>,
    pairs: List<Pair<MatchTitle, MatchTitle>>, n: Int, out: StringBuilder, say: (String) -> Unit,
) {
    // Without a source on either side, nothing is appended and say is never called.
    val xs = x.source ?: return
    val ys = y.source ?: return
    // Shows already in dans come first; the rest keep a fixed shuffled order
    val shows = pairs.distinctBy { it.first.id }.shuffled(Random(7))
        .sortedBy { it.first.id !in dans }.take(n)
    var same = 0
    var overlap = 0
    var tried = 0
    val rows = StringBuilder()
    for ((a, b) in shows) {
        // A lookup that throws skips the show without counting it in tried.
        val ea = runCatching { numbers(xs, a) }.getOrElse { continue }
        val eb = runCatching { numbers(ys, b) }.getOrElse { continue }
        if (ea.isEmpty() || eb.isEmpty()) continue
        // Each show adds the integer percent of its shorter list found in the other: 10 and 8
        // episodes with 6 shared add 75.
        tried++
        val both = (ea intersect eb).size
        if (ea == eb) same++
        overlap += 100 * both / maxOf(1, minOf(ea.size, eb.size))
        rows.append(row(a.title, ea.size.toString(), eb.size.toString(), both.toString(), if (ea == eb) "same" else "differs: ${(ea - eb).take(4)} / ${(eb - ea).take(4)}"))
        delay(250)
    }
    out.append(
        "\n## Episodes, ${x.label} and ${y.label}\n\n" +
            "$tried shows found on ${y.label}, episodes listed on both: " +
            "the same season/episode numbers for $same; on average ${if (tried == 0) "–" else "${overlap / tried}%"} " +
            "of the shorter list is on the other.\n\n" +
            row("Show", x.label, y.label, "in both", "") + row("---", "---", "---", "---", "---") + rows,
    )
    say("episodes ${x.label}/${y.label}: $tried shows, $same the same")
}

package tv.lorvizo.mac

import tv.lorvizo.match.ChannelIndex
import tv.lorvizo.match.MatchedBy
import tv.lorvizo.match.RowKind

// Reports how well y's indexes find x's live channels, movies and shows.
private fun pair(x: Provider, y: Provider, out: StringBuilder) {
    out.append("\n## ${x.label} → ${y.label}\n\n")

    // Only RowKind.Channel rows are matched; info, event and 24/7 rows are only counted.
    val channels = x.channels.groupBy { c -> c.key.kind }
    val real = channels[RowKind.Channel] ?: emptyList()
    val guided = real.count { c -> ChannelIndex.guideId(c.epgId) != null }
    val found = real.associateWith { c -> y.channelIndex.find(c) }
    val how = found.values.groupingBy { m -> m.by }.eachCount()
    val manyCandidates = found.values.count { m -> m.ambiguous }
    val crossCountry = found.values.count { m ->
        m.candidates.map { it.key.country }.distinct().size > 1
    }
    val names = real.groupBy { c -> c.key.name }
    // A cleaned name counts as found when any channel sharing it was found. getValue cannot miss
    // because found is keyed by every channel in real.
    val namesHit = names.count { (_, group) -> group.any { found.getValue(it).found } }

    out.append("**Live:** ${x.channels.size} rows: ${real.size} channels," +
        " ${channels[RowKind.Info]?.size ?: 0} info," +
        " ${channels[RowKind.Event]?.size ?: 0} event," +
        " ${channels[RowKind.AllDay]?.size ?: 0} 24/7." +
        " Guide ids on ${pct(guided, real.size)} of channels; ${names.size} distinct cleaned names.\n\n")
    out.append(row("Found by", "channels", "share") + row("---", "---", "---"))
    for (m in listOf(MatchedBy.GuideId, MatchedBy.NameAndCountry, MatchedBy.Name)) {
        out.append(row(m, how[m] ?: 0, pct(how[m] ?: 0, real.size)))
    }
    val any = found.values.count { it.found }
    out.append(row("**any**", any, pct(any, real.size)) +
        row("more than one candidate", manyCandidates, pct(manyCandidates, any)) +
        row("candidates in more than one country", crossCountry, pct(crossCountry, any)) +
        row("distinct names found", "$namesHit of ${names.size}", pct(namesHit, names.size)))

    // guide-id matches whose candidates carry the same cleaned name
    val byGuide = found.filter { it.value.by == MatchedBy.GuideId }
    val guideAgrees = byGuide.count { (c, m) -> m.candidates.any { it.key.name == c.key.name } }
    out.append("\nOf the guide-id matches, ${pct(guideAgrees, byGuide.size)}" +
        " have the same cleaned name on the other side.\n")

    // spot checks look at both guides shortly after the later of the two was taken
    val at = maxOf(x.guideAt, y.guideAt) + 60
    for (mine in listOf(MatchedBy.GuideId, MatchedBy.NameAndCountry, MatchedBy.Name)) {
        val hit = found.filter { it.value.by == mine }
        var compared = 0
        var shared = 0
        var best = 0
        for ((c, m) in hit) {
            // A pair counts as compared only when x lists a programme at that moment and at least
            // one candidate does too. Pairs lacking either are skipped, so percentages below use
            // this smaller base.
            val yours = onAt(x, c.id, at) ?: continue
            val had = m.candidates.mapNotNull { onAt(y, it.id, at) }
            if (had.isEmpty()) continue
            compared++
            if (had.any { alike(yours, it) }) shared++
            if (alike(yours, had.first())) best++
        }
        out.append("Spot check, $mine: both guides list a programme at the same moment for " +
            "$compared pairs; one of the candidates shows the same programme for " +
            "${pct(shared, compared)}, the best one for ${pct(best, compared)}.\n")
    }

    for ((kind, mine) in listOf("Movies" to x.movies, "Shows" to x.series)) {
        if (mine.isEmpty()) continue
        val there = if (kind == "Movies") y.movies else y.series
        val result = mine.associateWith { y.titleIndex.find(it) }
        val how = result.values.groupingBy { m -> m.by }.eachCount()
        val hit = result.values.count { it.found }
        // Only name-only matches are counted here, so the share below divides by nameOnly.size
        // rather than by hits.
        val ambiguous = result.filter { it.value.by == MatchedBy.Name }.count { it.value.ambiguous }

        // name-based matches where both sides carry TMDB ids, and how many of those agree
        val carry = result.filter { (t, m) ->
            (m.by == MatchedBy.NameAndYear || m.by == MatchedBy.Name) &&
                t.tmdbId != null && m.candidates.any { it.tmdbId != null } }
        // Agreement means any candidate carries the same TMDB id, not necessarily the first.
        val agree = carry.count { (t, m) -> m.candidates.any { it.tmdbId == t.tmdbId } }

        out.append("\n**$kind (first pages only, both sides):** ${mine.size} here " +
            "(TMDB id on ${pct(mine.count { it.tmdbId != null }, mine.size)}," +
            " year on ${pct(mine.count { it.key.year != null }, mine.size)});" +
            " ${there.size} there (TMDB id on ${pct(there.count { it.tmdbId != null }, there.size)}).\n\n")
        out.append(row("Found by", "titles", "share") + row("---", "---", "---"))
        for (m in listOf(MatchedBy.TmdbId, MatchedBy.NameAndYear, MatchedBy.Name)) {
            out.append(row(m, how[m] ?: 0, pct(how[m] ?: 0, mine.size)))
        }
        val nameOnly = result.filter { it.value.by == MatchedBy.Name }
        out.append(row("**any**", hit, pct(hit, mine.size)) +
            row("name only, more than one candidate", ambiguous, pct(ambiguous, nameOnly.size)) +
            row("name matches whose TMDB ids could be compared", carry.size, "") +
            row("… and agree", agree, pct(agree, carry.size)))
    }
}

package tv.lorvizo.match

/** How a row of one provider was found on another. */
enum class MatchedBy { GuideId, NameAndCountry, Name, TmdbId, NameAndYear, Nothing }

/** What a live row is: a channel, a heading ("##### UK #####"), an event slot ("PPV 3") or a 24/7 loop. */
enum class RowKind { Channel, Info, Event, AllDay }

/** The rows of another provider that [by] found for one row; [candidates] is empty when nothing was. */
data class Match<T>(val by: MatchedBy, val candidates: List<T>) {
    val found: Boolean get() = by != MatchedBy.Nothing
    /** More than one row fits, so which one is meant is not known. */
    val ambiguous: Boolean get() = candidates.size > 1
}

/** A live row as matching sees it. */
data class MatchChannel(val id: String, val name: String, val epgId: String? = null, val group: String? = null) {
    val key: SameNames.Channel = SameNames.channel(name, group)
}

/** A film ([series] false) or show as matching sees it; [year] and [tmdbId] as the provider gives them. */
data class MatchTitle(val id: String, val series: Boolean, val title: String, val year: Int?, val tmdbId: Int?) {
    /** The comparable title, with the year given, else the one the title names. */
    val key: SameNames.Title = SameNames.title(title).let { if (year != null) it.copy(year = year) else it }
}

/** One provider's live rows, to find another's in: by guide id first, then by name in the same country, then by name. */
class ChannelIndex(channels: List<MatchChannel>) {
    private val byGuide = channels.groupBy { guideId(it.epgId) }
    private val byName = channels.filter { it.key.name.isNotEmpty() }.groupBy { it.key.kind to it.key.name }

    fun find(c: MatchChannel): Match<MatchChannel> {
        guideId(c.epgId)?.let { id -> byGuide[id]?.let { return Match(MatchedBy.GuideId, it) } }
        val named = byName[c.key.kind to c.key.name] ?: return Match(MatchedBy.Nothing, emptyList())
        val here = named.filter { it.key.country == c.key.country }
        return if (c.key.country != null && here.isNotEmpty()) Match(MatchedBy.NameAndCountry, here) else Match(MatchedBy.Name, named)
    }

    companion object {
        private val none = setOf("", "0", "none", "null", "n/a", "-")

        /** A guide id as compared, or null when it names nothing. */
        fun guideId(epgId: String?): String? = epgId?.trim()?.lowercase()?.takeIf { it !in none }
    }
}

/**
 * One provider's films and shows, to find another's in: by TMDB id, then by name and year, then by name
 * alone where a year is missing on one side (the same name a year apart is another title).
 */
class TitleIndex(titles: List<MatchTitle>) {
    private val byTmdb = titles.filter { it.tmdbId != null }.groupBy { it.series to it.tmdbId }
    private val byName = titles.filter { it.key.title.isNotEmpty() }.groupBy { it.series to it.key.title }

    fun find(t: MatchTitle): Match<MatchTitle> {
        if (t.tmdbId != null) byTmdb[t.series to t.tmdbId]?.let { return Match(MatchedBy.TmdbId, it) }
        val named = byName[t.series to t.key.title] ?: return Match(MatchedBy.Nothing, emptyList())
        val year = t.key.year
        val same = named.filter { year != null && it.key.year == year }
        if (same.isNotEmpty()) return Match(MatchedBy.NameAndYear, same)
        val open = named.filter { year == null || it.key.year == null }
        return if (open.isEmpty()) Match(MatchedBy.Nothing, emptyList()) else Match(MatchedBy.Name, open)
    }
}

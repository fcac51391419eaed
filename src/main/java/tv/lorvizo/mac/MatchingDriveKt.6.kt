package tv.lorvizo.mac

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.account.SyncItem
import tv.lorvizo.match.MatchChannel
import tv.lorvizo.match.MatchTitle
import tv.lorvizo.match.MatchedBy
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * Appends a table that shows, for each synced channel and title kind, how the
 * user's items from one provider match on every other provider.
 */
internal suspend fun dansThings(
    items: List<SyncItem>,
    providers: List<Provider>,
    out: StringBuilder,
) {
    // With two providers sharing a fingerprint, only the last one in the list stays in this map.
    val byFp = providers.associateBy { it.sourceFp }

    out.append("\n## Alex's things\n\n")
    out.append(row("Kind", "on", "to", "items", "guide/TMDB id", "name+country/year", "name", "not found", "not asked"))
    out.append(row("---", "---", "---", "---", "---", "---", "---", "---", "---"))

    for (kind in CHANNEL_KINDS + TITLE_KINDS) {
        // The first key segment that is a known provider fingerprint names the
        // provider the item came from; the last segment is the item's id.
        val mine = items.filter { it.kind == kind }.mapNotNull { item ->
            val parts = item.key.split('/')
            // Items whose key holds no known provider fingerprint are left out of the table.
            val fp = parts.firstOrNull { it in byFp } ?: return@mapNotNull null
            Triple(fp, parts.last(), item.value as? JsonObject)
        }

        val perProvider = mine.groupBy { it.first }
        for ((fp, things) in perProvider) {
            // This cannot throw, since every fingerprint here was found in this map.
            val from = byFp.getValue(fp)
            // Titles of the same series count once, not once per episode.
            val unique = things.distinctBy { (_, id, value) ->
                if (kind in TITLE_KINDS) value?.get("seriesId")?.jsonPrimitive?.contentOrNull ?: id else id
            }
            for (to in providers) {
                // Identity, not equality, so only the source provider itself is skipped.
                if (to === from) continue
                val tally = unique.map { (_, id, value) ->
                    if (kind in CHANNEL_KINDS) {
                        val src = from.channels.firstOrNull { it.id == id }
                            ?: MatchChannel(
                                // Not on the source provider: match by the stored channel name.
                                id,
                                value?.get("channelName")?.jsonPrimitive?.contentOrNull ?: ""
                            )
                        to.channelIndex.find(src).by
                    } else {
                        // A missing or unreadable stored title counts as not found rather than not
                        // asked.
                        val vod = value?.get("item")?.jsonPrimitive?.contentOrNull?.let { VodItem.decode(it) }
                        if (vod != null) {
                            // A null lookup result leaves null in the tally, which the last column
                            // counts.
                            to.lookup(MatchTitle(vod.id, vod.kind == VodKind.Series, vod.title, vod.year, vod.tmdbId))?.by
                        } else {
                            MatchedBy.Nothing
                        }
                    }
                }
                // Each row's columns are read from these counts, one entry per match kind.
                val t = tally.groupingBy { it }.eachCount()
                out.append(
                    row(
                        kind, from.label, to.label, unique.size,
                        countFor(t, unique, MatchedBy.GuideId, MatchedBy.TmdbId),
                        countFor(t, unique, MatchedBy.NameAndCountry, MatchedBy.NameAndYear),
                        countFor(t, unique, MatchedBy.Name),
                        countFor(t, unique, MatchedBy.Nothing),
                        countFor(t, unique, null),
                    )
                )
            }
        }
    }
}

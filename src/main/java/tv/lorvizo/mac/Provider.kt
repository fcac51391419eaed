package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import tv.lorvizo.match.ChannelIndex
import tv.lorvizo.match.Match
import tv.lorvizo.match.MatchChannel
import tv.lorvizo.match.MatchTitle
import tv.lorvizo.match.SameNames
import tv.lorvizo.match.TitleIndex
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodKind

/** What one provider knows: the channels, the live guide, and its title catalog. */
internal class Provider(
    val label: String,
    val sourceFp: String,
    val folder: File,
    val channels: List<MatchChannel>,
    val now: Map<String, List<DShow>>,
    val titles: List<DTitle>,
    val source: Source?,
) {
    /**
     * lastModified is 0 when now.json is missing, so guideAt is then 0; 1700000000123 ms becomes
     * 1700000000.
     */
    val guideAt = File(folder, "now.json").lastModified() / 1000   // seconds

    val channelIndex by lazy { ChannelIndex(channels) }

    /** The catalogs the matcher looks in. */
    val movies by lazy { titles.filter { !it.series }.map { MatchTitle(it.id, false, it.title, it.year, it.tmdbId) } }
    val series by lazy { titles.filter { it.series }.map { MatchTitle(it.id, true, it.title, it.year, it.tmdbId) } }
    val titleIndex by lazy { TitleIndex(movies + series) }

    private var failures = 0

    /** Searches the source's VOD catalog, paced and cached. The answer is kept even when empty, so a miss is one request. `null` = no source, too many failures, or the request failed; `[]` = it answered and there is no match. */
    suspend fun search(query: String): List<MatchTitle>? {
        // A blank query answers [] without a request or a cache file, unlike the null of an
        // unreachable source.
        if (query.isBlank()) return emptyList()
        val dir = File(folder, "search").apply { mkdirs() }
        val cached = File(dir, "${digest(query)}.json")
        // A cached answer is served even once failures has reached the limit, so only uncached
        // queries stop.
        val titles = if (cached.exists()) json.decodeFromString(ListSerializer(DTitle.serializer()), cached.readText())
        else {
            if (failures >= MAX_FAILURES) return null        // the box has proved unreachable: do not carry on
            val source = source ?: return null
            // Space the requests.
            delay(250)
            val found = try { source.searchVod(query) } catch (e: Exception) {
                // Only consecutive failures count, since any answer resets failures to zero.
                failures++
                println("matching: $label: search failed (${e.javaClass.simpleName}: ${e.message?.take(80)})${if (failures >= MAX_FAILURES) "; not asking $label again" else ""}")
                return null
            }
            failures = 0          // a box that answers is a box that can be asked again
            found.map { DTitle(it.id, it.kind == VodKind.Series, it.title, it.year, it.tmdbId, it.categoryId) }
                .also { cached.writeText(json.encodeToString(ListSerializer(DTitle.serializer()), it)) }
        }
        return titles.map { MatchTitle(it.id, it.series, it.title, it.year, it.tmdbId) }
    }

    /** Finds the title in the provider's catalog first, then by searching the source. */
    suspend fun lookup(t: MatchTitle): Match<MatchTitle>? {
        val fromCatalog = titleIndex.find(t).takeIf { it.found }
        if (fromCatalog != null) return fromCatalog
        // A null search, meaning no answer at all, makes lookup return null; a match that is not
        // found is returned as it is.
        return search(SameNames.searchText(t.title))?.let { TitleIndex(it).find(t) }
    }

    private companion object { const val MAX_FAILURES = 3 }
}

package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.account.SyncItem
import tv.lorvizo.match.MatchTitle
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * Unknown keys are ignored, so extra fields in saved data do not fail decoding.
 */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * A missing or unreadable file, or JSON that fails to decode, gives an empty list instead of an
 * error. Items marked deleted are dropped.
 */
private fun savedItems(local: Local): List<SyncItem> =
    runCatching { json.decodeFromString(ListSerializer(Kept.serializer()), File(local.dir, "items.json").readText()) }
        .getOrDefault(emptyList())
        .map { it.item }
        .filter { !it.deleted }

private val TITLE_KINDS = setOf("v1/library/title", "v1/library/movie", "v1/library/series", "v1/sub-title")

/** Series ids found in the saved title items: an explicit seriesId, or the id of an encoded series item. */
private fun dansSeries(items: List<SyncItem>): Set<String> =
    items.filter { it.kind in TITLE_KINDS }
        .mapNotNull { item ->
            val o = item.value as? JsonObject ?: return@mapNotNull null
            // An explicit seriesId wins. Otherwise the encoded item counts only when it decodes to
            // a Series.
            o["seriesId"]?.jsonPrimitive?.contentOrNull
                ?: o["item"]?.jsonPrimitive?.contentOrNull?.let { VodItem.decode(it) }?.takeIf { it.kind == VodKind.Series }?.id
        }.toSet()

/** The titles saved against the given provider, picked by its source fingerprint among the parts of the item key. */
private fun dansTitles(items: List<SyncItem>, config: Provider): List<MatchTitle> =
    items.filter { it.kind in TITLE_KINDS && it.key.split('/').contains(config.sourceFp) }
        .mapNotNull { item -> (item.value as? JsonObject)?.get("item")?.jsonPrimitive?.contentOrNull?.let { VodItem.decode(it) } }
        .map { MatchTitle(it.id, it.kind == VodKind.Series, it.title, it.year, it.tmdbId) }
        .distinctBy { it.series to it.id }

private suspend fun numbers(source: Source, title: MatchTitle): Set<String> {
    // The title is rebuilt as a Series item, since seasons and episodes are looked up from a
    // series.
    val item = VodItem(title.id, VodKind.Series, title.title, "", null, year = title.year, tmdbId = title.tmdbId)
    val out = mutableSetOf<String>()
    for (season in source.seasons(item)) {
        delay(250) // pause before each season's episode fetch
        // Keys look like "S1E3" for season 1, episode 3. The set collapses repeats across seasons.
        for (episode in source.episodes(item, season)) out += "S${season.number}E${episode.number}"
    }
    return out
}

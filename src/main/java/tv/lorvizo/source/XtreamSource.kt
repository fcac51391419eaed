/*
 * Serves an Xtream Codes account through three routes: player API calls, one XMLTV download and
 * stream URLs built from the base address. All API calls go through api, which remembers the last
 * address that answered in at. Stream and guide paths use that address too. So api, usually
 * through loadLineup, should run before them, and most of them call it when no address is known.
 * loadLineup also sets the account summary and the server time zone that catch-up links use.
 * Category lists and the last series' details are cached.
 */
package tv.lorvizo.source

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import tv.lorvizo.player.Intro

/**
 * An Xtream Codes server, over its player API (player_api.php), its XMLTV guide and its stream
 * paths. When the address in use stops answering, the next one answering (main first, then
 * the backups) takes over, and [log] says so.
 */
class XtreamSource(private val config: SourceConfig.Xtream, private val log: (String) -> Unit = {}) : Source {
    // Index 0 is the main address and the rest are backups in order, with spaces and trailing
    // slashes removed.
    private val addresses = (listOf(config.host) + config.backups).map { it.trim().trimEnd('/') }
    // Credentials are URL-encoded once: as query parameters for the API and guide, and as path
    // parts for streams.
    private val login = "username=${enc(config.username)}&password=${enc(config.password)}"
    private val auth = "${enc(config.username)}/${enc(config.password)}"
    // -1 means no address has answered yet.
    @Volatile private var at = -1
    // Stays UTC until loadLineup reads a valid timezone from server_info.
    @Volatile private var zone: ZoneId = ZoneOffset.UTC
    // Access-ordered map holding at most 8 category lists, dropping the least recently used. It is
    // only touched inside synchronized blocks.
    private val lists = object : LinkedHashMap<String, List<VodItem>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<VodItem>>?) = size > 8
    }
    // Only the last series' details are kept, together with that series' id.
    @Volatile private var info: Pair<String, JsonObject>? = null

    @Volatile private var said: JsonObject? = null

    override fun said(): JsonObject? = said

    override fun addressNow(): String? = at.takeIf { it >= 0 }?.let { "${name(it)} (${addresses[it]})" }

    private fun name(i: Int) = if (i == 0) "the main address" else "backup address $i"
    // Before any answer this falls back to the main address.
    private val base get() = addresses[at.coerceAtLeast(0)]

    /** A player API call, from the address that answered last, else from the others in turn. */
    private suspend fun api(query: String = ""): JsonElement {
        // The last answering address is tried first, then the others by index: at = 2 of three
        // gives 2, 0, 1.
        val order = if (at < 0) addresses.indices.toList() else listOf(at) + addresses.indices.filter { it != at }
        var failure: IOException = IOException(PlaylistProblems.NO_ANSWER)
        for (i in order) {
            val text = try {
                Http.text("${addresses[i]}/player_api.php?$login$query")
            } catch (e: HttpStatus) {
                // A 4xx status ends the call at once, since another address wouldn't change the
                // answer. Other statuses and I/O errors move on to the next address.
                if (e.code in 400..499) throw PlaylistException(PlaylistProblems.forStatus(e.code))
                failure = e; continue
            } catch (e: IOException) {
                failure = e; continue
            }
            // A switch is logged except when the first answer ever comes from the main address.
            if (i != at) { if (at >= 0 || i != 0) log("xtream: now on ${name(i)} (${addresses[i]})"); at = i }
            return json.parseToJsonElement(text)
        }
        // Otherwise the caller gets a NO_ANSWER IOException carrying the last error as its cause.
        throw if (failure is PlaylistException) failure else IOException(PlaylistProblems.NO_ANSWER, failure)
    }

    override suspend fun loadLineup(): Lineup {
        val user = api().jsonObject
        // Anything but auth "1" is reported like a 401.
        if (user["user_info"]?.jsonObject?.get("auth")?.str != "1") throw PlaylistException(PlaylistProblems.forStatus(401))
        // Keeps only the expiry date (epoch seconds cut to the ISO date) and status, leaving out
        // each one that is absent.
        said = user["user_info"]!!.jsonObject.let { u ->
            JsonObject(listOfNotNull(u.opt("exp_date")?.toLongOrNull()?.let { "expires" to JsonPrimitive(Instant.ofEpochSecond(it).toString().substringBefore('T')) },
                u.opt("status")?.let { "status" to JsonPrimitive(it) }).toMap())
        }
        // An unknown zone id is ignored and the previous zone is kept.
        user["server_info"]?.jsonObject?.get("timezone")?.str?.let { tz -> runCatching { zone = ZoneId.of(tz) } }
        val groups = api("&action=get_live_categories").list().map { SourceGroup(it.str("category_id"), it.str("category_name")) }
        val channels = api("&action=get_live_streams").list().map {
            val archive = it.str("tv_archive") == "1"
            SourceChannel(
                id = it.str("stream_id"), name = it.str("name"), number = it.str("num").toIntOrNull() ?: 0,
                groupId = it.str("category_id"), epgId = it.opt("epg_channel_id"), logo = it.opt("stream_icon"),
                archiveHours = if (archive) (it.str("tv_archive_duration").toIntOrNull() ?: 1) * 24 else 0,
            )
        }
        return Lineup(groups, channels)
    }

    override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onPart: (List<SourceProgramme>) -> Unit) {
        if (at < 0) api()
        // The guide is fetched from the current address only, with no fallback.
        Http.read("$base/xmltv.php?$login") { Xmltv.read(it, channels, config.guideByName, from, to, onPart) }
    }

    override suspend fun vodCategories(): List<VodCategory> {
        suspend fun cats(action: String, prefix: String, kind: VodKind) = api("&action=$action").list().map {
            val title = it.str("category_name")
            // A category is flagged adult when ADULT matches its title.
            VodCategory("$prefix${it.str("category_id")}", title, kind, ADULT.containsMatchIn(title))
        }
        return cats("get_vod_categories", "m:", VodKind.Movie) + cats("get_series_categories", "s:", VodKind.Series)
    }

    /** Pages of [PAGE] titles, cut from the category's whole list, which the API gives in one go. */
    override suspend fun vodPage(categoryId: String, page: Int): VodPage {
        // Lookup and store are separate locked steps, so two callers can both fetch the same list.
        // The last one stored stays.
        val all = synchronized(lists) { lists[categoryId] } ?: titles(categoryId).also { synchronized(lists) { lists[categoryId] = it } }
        // Page 3 drops 200 and takes 100. Pages 0 or below give the first page. 250 titles make 3
        // pages.
        val items = all.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)
        return VodPage(items, all.size, (all.size + PAGE - 1) / PAGE)
    }

    private suspend fun titles(categoryId: String): List<VodItem> {
        // "s:12" asks for series in category 12. Any other prefix asks for films.
        val (kind, id) = categoryId.substringBefore(':') to categoryId.substringAfter(':')
        return if (kind == "s") api("&action=get_series&category_id=${enc(id)}").list().map { series(it) }
        else api("&action=get_vod_streams&category_id=${enc(id)}").list().map { film(it) }
    }

    override suspend fun searchVod(query: String): List<VodItem> {
        // Query and titles are folded alike, so "Star-Trek" matches "star trek". Each search
        // downloads both full lists.
        val q = Xmltv.folded(query)
        val all = api("&action=get_vod_streams").list().map { film(it) } + api("&action=get_series").list().map { series(it) }
        return all.filter { q in Xmltv.folded(it.title) }
    }

    private suspend fun seriesInfo(series: VodItem): JsonObject {
        // Reused only when the same series is asked for again.
        info?.let { (id, o) -> if (id == series.id) return o }
        return api("&action=get_series_info&series_id=${enc(series.id)}").jsonObject.also { info = series.id to it }
    }

    override suspend fun seasons(series: VodItem): List<Season> {
        val o = seriesInfo(series)
        val named = (o["seasons"] as? JsonArray).orEmpty().associate { it.jsonObject.str("season_number") to it.jsonObject.str("name") }
        // Seasons come from the episode map's numeric keys, sorted. A name missing from seasons
        // gives "Season N".
        return (o["episodes"] as? JsonObject).orEmpty().keys.mapNotNull { it.toIntOrNull() }.sorted()
            .map { Season(it, named[it.toString()] ?: "Season $it") }
    }

    override suspend fun episodes(series: VodItem, season: Season): List<Episode> =
        ((seriesInfo(series)["episodes"] as? JsonObject)?.get(season.number.toString()) as? JsonArray).orEmpty().map {
            val e = it.jsonObject
            val info = e["info"] as? JsonObject
            // An intro needs both ends; seconds become milliseconds.
            val intro = info?.let { i -> i.str("intro_start").toLongOrNull()?.let { a -> i.str("intro_end").toLongOrNull()?.let { b -> Intro(a * 1000, b * 1000) } } }
            // A missing or unreadable episode number becomes 0, and episodes are sorted by it.
            Episode(e.str("id"), season.number, e.str("episode_num").toIntOrNull() ?: 0, e.str("title"),
                e.opt("container_extension"), info?.str("duration_secs")?.toLongOrNull() ?: 0, intro)
        }.sortedBy { it.number }

    /** Checks the address first, so a channel whose address went quiet opens from one that answers. */
    override suspend fun liveStream(channel: SourceChannel): StreamRequest {
        val was = at
        // Always makes the account call, so the stream uses whichever address answers now.
        api()
        if (was >= 0 && at != was) log("${channel.name}: its address didn't answer; now on ${name(at)}")
        val ext = if (config.streamFormat == "hls") "m3u8" else "ts"
        return StreamRequest("$base/live/$auth/${channel.id}.$ext")
    }

    override suspend fun pastStream(channel: SourceChannel, programme: SourceProgramme): StreamRequest {
        if (at < 0) api()
        // Minutes round up: 90 s gives (90 + 59) / 60 = 2.
        val minutes = (programme.stop - programme.start + 59) / 60
        // The start is written in the server's zone, as yyyy-MM-dd:HH-mm.
        val start = Instant.ofEpochSecond(programme.start).atZone(zone).format(SHIFT)
        return StreamRequest("$base/timeshift/$auth/$minutes/$start/${channel.id}.ts")
    }

    override suspend fun filmStream(item: VodItem): StreamRequest {
        if (at < 0) api()
        // Without a container extension, mp4 is used.
        return StreamRequest("$base/movie/$auth/${item.id}.${item.ext ?: "mp4"}")
    }

    override suspend fun episodeStream(episode: Episode): StreamRequest {
        if (at < 0) api()
        return StreamRequest("$base/series/$auth/${episode.id}.${episode.ext ?: "mp4"}")
    }

    private fun film(o: JsonObject) = VodItem(
        o.str("stream_id"), VodKind.Movie, o.str("name"), "m:" + o.str("category_id"), o.opt("stream_icon"),
        year = o.str("year").toIntOrNull(), tmdbId = o.str("tmdb").toIntOrNull(),
        rating = o.str("rating").toDoubleOrNull(), ext = o.opt("container_extension"),
    )

    private fun series(o: JsonObject) = VodItem(
        o.str("series_id"), VodKind.Series, o.str("name"), "s:" + o.str("category_id"), o.opt("cover"),
        year = o.str("releaseDate").take(4).toIntOrNull() ?: o.str("year").toIntOrNull(), tmdbId = o.str("tmdb").toIntOrNull(),
        genres = o.str("genre").split(',').map { it.trim() }.filter { it.isNotEmpty() }, plot = o.opt("plot"),
        backdrop = (o["backdrop_path"] as? JsonArray)?.firstOrNull()?.str, rating = o.str("rating").toDoubleOrNull(),
    )

    private companion object {
        const val PAGE = 100
        // Case-insensitive "adult" at a word start, "xxx" as a word, or "18+".
        val ADULT = Regex("""(?i)\badult|\bxxx\b|18\+""")
        val SHIFT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
        val json = Json { ignoreUnknownKeys = true }
        fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
        // Non-primitive or null values read as null.
        val JsonElement.str: String? get() = (this as? JsonPrimitive)?.contentOrNull
        // A missing key reads as "", and opt turns empty into null.
        fun JsonObject.str(key: String): String = this[key]?.str ?: ""
        fun JsonObject.opt(key: String): String? = this[key]?.str?.takeIf { it.isNotEmpty() }
        // A non-array gives an empty list instead of failing.
        fun JsonElement.list(): List<JsonObject> = (this as? JsonArray)?.map { it.jsonObject } ?: emptyList()
    }
}

/*
 * Adapts a Stalker portal to the Source calls, sending every request through one PortalClient.
 * Reading the line-up, a guide table or a film, series or episode list fills two maps as a side
 * effect: play commands keyed "ch:", "m:", "s:" or "e:" plus the id, and guide entry ids keyed by
 * channel and start. The stream methods look these up. A missing live channel or archived
 * programme makes them reread the line-up or that day's guide table once before throwing. Films
 * and episodes never seen in a list fall back to "/media/<id>.mpg".
 */
package tv.lorvizo.source

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import tv.lorvizo.portal.MemorySessions
import tv.lorvizo.portal.PortalClient
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.portal.PortalException
import tv.lorvizo.portal.SessionStore
import tv.lorvizo.portal.SharedSession
import tv.lorvizo.portal.array
import tv.lorvizo.portal.l
import tv.lorvizo.portal.n
import tv.lorvizo.portal.s

/**
 * A Stalker portal as a [Source]: its genres and channels with logos and archive hours, the guide
 * (past days too) and catch-up, films and series. [log] hears how the session goes.
 */
class StalkerSource(
    config: PortalConfig,
    sessions: SessionStore = MemorySessions(),
    shared: SharedSession? = null,
    log: (String) -> Unit = {},
) : Source {
    // The session store, shared session and log given to this source all go to this one client.
    private val portal = PortalClient(config, sessions, shared, log)

    // The portal's play commands as its lists give them: "ch:", "m:" and "e:" + id.
    private val cmds = ConcurrentHashMap<String, String>()

    // Guide entry ids by channel and start, which archive links name.
    private val programmes = ConcurrentHashMap<Pair<String, Long>, String>()

    override suspend fun loadLineup(): Lineup {
        // The genre with id "*" is dropped, so only the remaining genres become groups.
        val groups = portal.js("itv", "get_genres").jsonArray.map { it.jsonObject }
            .filter { it.s("id") != "*" }.map { SourceGroup(it.s("id"), it.s("title")) }
        // Each channel's command is stored while mapping, for liveStream. A later load overwrites
        // entries but never removes them.
        val channels = portal.js("itv", "get_all_channels").jsonObject.array("data").map { c ->
            cmds["ch:" + c.s("id")] = c.s("cmd")
            // Empty genre, guide id and logo become null. Archive hours come from
            // tv_archive_duration only when tv_archive is 1; otherwise they are 0.
            SourceChannel(
                c.s("id"), c.s("name"), c.n("number"), c.s("tv_genre_id").ifEmpty { null },
                c.s("xmltv_id").ifEmpty { null }, c.s("logo").ifEmpty { null },
                if (c.n("tv_archive") == 1) c.n("tv_archive_duration") else 0,
            )
        }
        return Lineup(groups, channels)
    }

    /** Read a channel and a day at a time from the portal's guide table, which holds past programmes too. */
    override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onPart: (List<SourceProgramme>) -> Unit) {
        // Every UTC day the window touches. For example, 23:00 on day D to 01:00 on D+1 gives D
        // and D+1. Using to - 1 keeps a window ending exactly at midnight from asking for the next
        // day.
        val days = generateSequence(day(from)) { it.plusDays(1) }.takeWhile { it <= day(to - 1) }.toList()
        for (channel in channels) {
            // Programmes are cut to those overlapping the window and kept one per start time.
            // onPart runs once per channel, even with an empty list.
            onPart(days.flatMap { table(channel.id, it) }.filter { it.stop > from && it.start < to }.distinctBy { it.start })
        }
    }

    /** A channel's programmes starting on [date] (UTC). */
    private suspend fun table(channelId: String, date: LocalDate): List<SourceProgramme> =
        portal.all("epg", "get_simple_data_table", "ch_id" to channelId, "date" to date.toString()).map {
            // Records the entry id that pastStream needs to build the archive link.
            programmes[channelId to it.l("start_timestamp")] = it.s("id")
            SourceProgramme(channelId, it.l("start_timestamp"), it.l("stop_timestamp"), it.s("name"), it.s("descr"))
        }

    // Days are counted in UTC, matching the dates sent to the guide table.
    private fun day(epoch: Long): LocalDate = Instant.ofEpochSecond(epoch).atZone(ZoneOffset.UTC).toLocalDate()

    // Film and series categories get "m:" and "s:" prefixes, so vodPage can tell the kind and
    // strip the prefix. A censored value of 1 flags the category.
    override suspend fun vodCategories(): List<VodCategory> = VodKind.entries.flatMap { kind ->
        portal.js(type(kind), "get_categories").jsonArray.map { it.jsonObject }.filter { it.s("id") != "*" }
            .map { VodCategory(prefix(kind) + it.s("id"), it.s("title"), kind, it.n("censored") == 1) }
    }

    // Any id not starting with "s:" is read as films.
    override suspend fun vodPage(categoryId: String, page: Int): VodPage =
        list(if (categoryId.startsWith("s:")) VodKind.Series else VodKind.Movie,
            "category" to categoryId.substringAfter(':'), "p" to "$page")

    /** The first page of matching films and of matching series. */
    override suspend fun searchVod(query: String): List<VodItem> =
        VodKind.entries.flatMap { list(it, "category" to "*", "search" to query, "p" to "1").items }

    private suspend fun list(kind: VodKind, vararg params: Pair<String, String>): VodPage {
        val js = portal.js(type(kind), "get_ordered_list", *params).jsonObject
        // A zero or negative page size becomes 1, so the division below can't be by zero.
        val per = js.n("max_page_items").coerceAtLeast(1)
        val total = js.n("total_items")
        // Page count rounds up: 95 items at 14 per page give (95 + 13) / 14 = 7.
        return VodPage(js.array("data").map { item(kind, it) }, total, (total + per - 1) / per)
    }

    private fun item(kind: VodKind, v: JsonObject): VodItem {
        // Only a non-empty command is stored, under the same prefix as the categories.
        v.s("cmd").takeIf { it.isNotEmpty() }?.let { cmds[prefix(kind) + v.s("id")] = it }
        return VodItem(
            v.s("id"), kind, v.s("name"), prefix(kind) + v.s("category_id"), v.s("screenshot_uri").ifEmpty { null },
            year = v.s("year").toIntOrNull(), plot = v.s("description").ifEmpty { null },
            rating = v.s("rating_imdb").toDoubleOrNull(),
        )
    }

    // The request sends season_id "0". Each returned row becomes a season from its season_number
    // and name.
    override suspend fun seasons(series: VodItem): List<Season> =
        portal.all("series", "get_ordered_list", "movie_id" to series.id, "season_id" to "0")
            .map { Season(it.n("season_number"), it.s("name")) }

    // The portal names a season "<series id>:<season number>".
    override suspend fun episodes(series: VodItem, season: Season): List<Episode> =
        portal.all("series", "get_ordered_list", "movie_id" to series.id, "season_id" to "${series.id}:${season.number}").map {
            // Episode commands go under "e:" for episodeStream.
            it.s("cmd").takeIf { c -> c.isNotEmpty() }?.let { c -> cmds["e:" + it.s("id")] = c }
            // time is taken as minutes: 45 gives 2700 s.
            Episode(it.s("id"), season.number, it.n("series_number"), it.s("name"), durationS = it.l("time") * 60)
        }

    override suspend fun liveStream(channel: SourceChannel): StreamRequest {
        // On a miss the line-up is reloaded once to refill the commands. If the channel is still
        // absent, the lookup throws.
        val cmd = cmds["ch:" + channel.id] ?: run { loadLineup(); cmds["ch:" + channel.id] }
            ?: throw PortalException("${channel.name} is no longer on the portal")
        return stream("itv", cmd)
    }

    override suspend fun pastStream(channel: SourceChannel, programme: SourceProgramme): StreamRequest {
        val key = channel.id to programme.start
        // On a miss the programme's UTC day is reread, which records its id, before trying again.
        val id = programmes[key] ?: run { table(channel.id, day(programme.start)); programmes[key] }
            ?: throw PortalException("the portal's guide has no \"${programme.title}\" on ${channel.name}")
        return stream("tv_archive", "auto /media/$id.mpg")
    }

    // A title not listed in this run (kept from an earlier one) is asked for by the portal's usual "/media/<id>.mpg".
    override suspend fun filmStream(item: VodItem): StreamRequest = stream("vod", cmds["m:" + item.id] ?: "/media/${item.id}.mpg")

    override suspend fun episodeStream(episode: Episode): StreamRequest =
        stream("vod", cmds["e:" + episode.id] ?: "/media/${episode.id}.mpg")

    // Every stream URL comes from the portal's link call and carries PortalClient.USER_AGENT.
    private suspend fun stream(type: String, cmd: String) = StreamRequest(portal.link(type, cmd), PortalClient.USER_AGENT)

    private fun type(kind: VodKind) = if (kind == VodKind.Series) "series" else "vod"
    private fun prefix(kind: VodKind) = if (kind == VodKind.Series) "s:" else "m:"
}

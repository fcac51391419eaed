/*
 * Fetches an M3U playlist over HTTP, turns failures into PlaylistException messages, and parses
 * the text into channels, groups and a guide address. loadLineup stores that guide address, and
 * streamGuide reads it later, so the guide is fetched only after a load has found an address. Each
 * load overwrites it, with null when the list names none. Films, series and archive requests
 * return empty results or throw. M3u.parse walks the lines, holding the latest #EXTINF line until
 * the next address line turns it into one channel.
 */
package tv.lorvizo.source

import java.io.IOException
import java.net.URI
import java.security.MessageDigest

/**
 * An M3U playlist: channels in groups (group-title), with their guide (the list's url-tvg
 * XMLTV, matched by tvg-id or name). Films and series don't come from M3U lists.
 */
class M3uSource(private val url: String) : Source {
    /**
     * Volatile because loadLineup writes it and streamGuide reads it, possibly on different
     * threads.
     */
    @Volatile private var guideUrl: String? = null

    override suspend fun loadLineup(): Lineup {
        val text = try {
            Http.text(url.trim())
        } catch (e: HttpStatus) {
            throw PlaylistException(PlaylistProblems.forStatus(e.code))
        } catch (e: IOException) {
            throw PlaylistException(PlaylistProblems.NO_ANSWER)
        }
        val list = M3u.parse(text, url)
        guideUrl = list.guide
        return list.lineup
    }

    override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onPart: (List<SourceProgramme>) -> Unit) {
        val guide = guideUrl ?: return
        Http.read(guide) { Xmltv.read(it, channels, true, from, to, onPart) }
    }

    override suspend fun vodCategories(): List<VodCategory> = emptyList()
    override suspend fun vodPage(categoryId: String, page: Int) = VodPage(emptyList(), 0, 0)
    override suspend fun searchVod(query: String): List<VodItem> = emptyList()
    override suspend fun seasons(series: VodItem): List<Season> = emptyList()
    override suspend fun episodes(series: VodItem, season: Season): List<Episode> = emptyList()
    override suspend fun liveStream(channel: SourceChannel) = StreamRequest(channel.url ?: error("${channel.name} has no address"))
    override suspend fun pastStream(channel: SourceChannel, programme: SourceProgramme): StreamRequest =
        throw UnsupportedOperationException("an M3U list keeps no recordings")
    override suspend fun filmStream(item: VodItem): StreamRequest = throw UnsupportedOperationException("no films in an M3U list")
    override suspend fun episodeStream(episode: Episode): StreamRequest = throw UnsupportedOperationException("no series in an M3U list")
}

/** The M3U format: #EXTM3U, then an #EXTINF line (attributes, then the name after the comma) before each address. */
object M3u {
    class Parsed(val lineup: Lineup, val guide: String?)

    private val attribute = Regex("""([\w-]+)="([^"]*)"""")

    /** Reads [text]; relative addresses are taken from [from]. Throws [PlaylistException] for a web page or no channels. */
    fun parse(text: String, from: String): Parsed {
        /**
         * Strips a byte-order mark and leading whitespace, so a web page that starts after blank
         * lines is still caught by the "<" check.
         */
        val body = text.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        if (body.startsWith("<") || body.take(512).contains("<html", ignoreCase = true)) throw PlaylistException(PlaylistProblems.WEB_PAGE)
        var guide: String? = null
        var info: String? = null
        val groups = LinkedHashMap<String, SourceGroup>()
        val channels = mutableListOf<SourceChannel>()
        for (raw in body.lineSequence()) {
            val line = raw.trim()
            when {
                // Keys arrive lowercased from attrs; when the attribute lists several addresses
                // separated by commas, only the first is kept, and a blank one counts as none.
                line.startsWith("#EXTM3U") -> guide = attrs(line).let { it["url-tvg"] ?: it["x-tvg-url"] }?.split(',')?.first()?.takeIf { it.isNotBlank() }
                line.startsWith("#EXTINF") -> info = line
                line.isEmpty() || line.startsWith("#") -> {}
                else -> {
                    // Looks for the first comma outside quotes, so in group-title="News,
                    // Sport",BBC the name starts at BBC and not inside the group.
                    val comma = info?.let { nameAt(it) } ?: -1
                    // Only the text before that comma is searched for attributes, so a name
                    // containing key="value" adds no attribute.
                    val a = info?.let { attrs(if (comma < 0) it else it.substring(0, comma)) }.orEmpty()
                    // The name comes from the text after the comma, then from tvg-name, and last
                    // from the address line itself.
                    val name = info?.takeIf { comma >= 0 }?.substring(comma + 1)?.trim()?.takeIf { it.isNotEmpty() } ?: a["tvg-name"] ?: line
                    // One SourceGroup per distinct title, with its id equal to its title, kept in
                    // the order titles first appear.
                    val group = a["group-title"]?.takeIf { it.isNotBlank() }?.let { t -> groups.getOrPut(t) { SourceGroup(t, t) } }
                    val address = runCatching { URI(from.trim()).resolve(line).toString() }.getOrDefault(line)
                    // Numbers count from 1 in list order. A catchup-days or tvg-rec value of "3"
                    // gives 72 archive hours, and a value that isn't a number gives 0.
                    channels += SourceChannel(
                        id = idOf(address), name = name, number = channels.size + 1, groupId = group?.id,
                        epgId = a["tvg-id"]?.takeIf { it.isNotBlank() }, logo = a["tvg-logo"]?.takeIf { it.isNotBlank() },
                        archiveHours = (a["catchup-days"] ?: a["tvg-rec"])?.toIntOrNull()?.times(24) ?: 0, url = address,
                    )
                    // Cleared so that one #EXTINF line describes only the next address; an address
                    // with none before it gets no attributes.
                    info = null
                }
            }
        }
        if (channels.isEmpty()) throw PlaylistException(PlaylistProblems.NO_CHANNELS)
        return Parsed(Lineup(groups.values.toList(), channels), guide)
    }

    /**
     * When a key repeats, associate keeps its last value.
     */
    private fun attrs(line: String) = attribute.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /** Where the name starts: at the first comma outside quotes; -1 when there's none. */
    private fun nameAt(line: String): Int {
        var quoted = false
        // The return exits nameAt itself, because forEachIndexed is inline; each quote mark flips
        // the quoted state.
        line.forEachIndexed { i, c -> if (c == '"') quoted = !quoted else if (c == ',' && !quoted) return i }
        return -1
    }

    /** A channel's id: from its address, so it stays the same however the list is ordered. */
    private fun idOf(address: String) =
        MessageDigest.getInstance("SHA-256").digest(address.toByteArray()).take(6).joinToString("") { "%02x".format(it) }
}

package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import tv.lorvizo.match.MatchChannel
import tv.lorvizo.portal.PortalException
import tv.lorvizo.source.GuideChannel
import tv.lorvizo.source.Source
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * Loads one provider's portal into its own folder and reads that folder back
 * as a [Provider].
 */
internal class ProviderLoad(
    val label: String,
    val folder: File,
    val sourceFp: String,
) {
    /**
     * Set once the portal has ended the shared session; the rest of the load
     * is skipped from then on.
     */
    @Volatile
    var stopped = false

    // The portal this provider was last loaded from
    var source: Source? = null

    /**
     * Appends a time-stamped line to the folder's portal log, and stops this
     * playlist when the line says the portal ended the shared session.
     */
    fun portalLog(line: String) {
        File(folder, "portal-log.txt").appendText(System.currentTimeMillis().toString() + " " + line + "\n")
        val ended = line.contains("signing in again") || line.contains("signed in (account")
            || line.contains("cut short") || line.contains("another screen is using")
        if (ended) {
            stopped = true
            // The flag is set before throwing so that, once the exception unwinds the portal call
            // that logged this line, every later step sees it and skips.
            throw PortalException("the portal ended the shared session ($line); stopping this playlist")
        }
    }

    /**
     * Loads the channels, the guide around now and the on-demand catalogue into
     * the folder, keeping whatever earlier runs already saved there.
     *
     * With [vod] set to "all" every page of each category is fetched, otherwise
     * only the first one.
     */
    suspend fun load(source: Source, vod: String, say: (String) -> Unit) {
        this.source = source
        val chFile = File(folder, "channels.json")
        // A saved lineup is reused as is; the portal is asked again only when channels.json is
        // missing.
        val channels = if (chFile.exists()) {
            json.decodeFromString(ListSerializer(DChannel.serializer()), chFile.readText())
        } else {
            // Going past three minutes throws out of load before anything is saved.
            val result = withTimeout(3 * 60_000L) { source.loadLineup() }
            // Each channel keeps its group's title rather than the group id
            val groups = result.groups.associateBy({ it.id }, { it.title })
            // A channel whose group id is not among the groups gets a null group.
            val list = result.channels.map { DChannel(it.id, it.name, it.epgId, groups[it.groupId]) }
            chFile.writeText(json.encodeToString(ListSerializer(DChannel.serializer()), list))
            say("$label: ${list.size} channels")
            list
        }

        val nowFile = File(folder, "now.json")
        // The guide is fetched only while now.json is missing; since the file is written even
        // after a failure, a later run does not fetch it again.
        if (!nowFile.exists() && !stopped) {
            // Seconds since the epoch; with 10000 the window runs from 6400 to 20800.
            val nowUtc = System.currentTimeMillis() / 1000
            val shows = mutableListOf<DShow>()
            val failure = runCatching {
                // The guide from an hour back to three hours ahead, for every channel in the lineup
                source.streamGuide(channels.map { GuideChannel(it.id, it.epgId) },
                    nowUtc - 3600, nowUtc + 3 * 3600) { part ->
                    for (show in part) shows.add(DShow(show.channelId, show.start, show.stop, show.title))
                }
            }.exceptionOrNull()
            failure?.let { say("$label: guide failed: ${it.message}") }
            // Whatever arrived is saved, also after a failure
            nowFile.writeText(json.encodeToString(ListSerializer(DShow.serializer()), shows))
            say("$label: guide, ${shows.size} programmes around now")
        }

        // A session end during the guide is caught by runCatching above and never reaches here, so
        // the flag has to be checked again.
        if (stopped) return

        val catFile = File(folder, "categories.json")
        val vodDir = File(folder, "vod"); vodDir.mkdirs()
        // Categories saved by an earlier run keep their counts and progress
        val cats = if (catFile.exists()) {
            json.decodeFromString(ListSerializer(DCategory.serializer()), catFile.readText()).map { it.id to it }
        } else {
            source.vodCategories().map { it.id to DCategory(it.id, it.title, it.censored, 0, 0, 0) }
        }

        val accounted = linkedMapOf<String, DCategory>()
        for ((id, category) in cats) {
            if (stopped) break
            // The category id becomes the file name, so only safe characters are kept
            val file = File(vodDir, id.filter { it.isLetterOrDigit() || it == '_' } + ".json")
            val titles = mutableListOf<DTitle>()
            if (file.exists()) titles.addAll(json.decodeFromString(ListSerializer(DTitle.serializer()), file.readText()))
            var c = category
            // Censored categories are kept with their saved counts and never fetched.
            if (c.censored) { accounted[id] = c; continue }
            // A category with no page loaded yet learns its totals from the first page
            if (c.loaded == 0) {
                val page = source.vodPage(id, 1)
                for (item in page.items) titles.add(item.toTitle())
                c = c.copy(total = page.total, pages = page.pages, loaded = 1)
            }
            // Without "all", a category that already has more than one page loaded gets no further
            // pages.
            val target = if (vod == "all") c.pages else 1
            while (c.loaded < target && !stopped) {
                delay(PAUSE_MS)
                val page = source.vodPage(id, c.loaded + 1)
                for (item in page.items) titles.add(item.toTitle())
                c = c.copy(loaded = c.loaded + 1)
                // An empty page still counts as loaded and ends this category early.
                if (page.items.isEmpty()) break
                // Progress is saved every 50 pages, the titles with the category's count
                if (c.loaded % 50 == 0) {
                    file.writeText(json.encodeToString(ListSerializer(DTitle.serializer()), titles))
                    accounted[id] = c
                    catFile.writeText(json.encodeToString(ListSerializer(DCategory.serializer()), cats.map { (cid, old) -> accounted[cid] ?: old }))
                }
            }
            file.writeText(json.encodeToString(ListSerializer(DTitle.serializer()), titles))
            accounted[id] = c
            // The category list is rewritten after each category, so a later run resumes from the
            // last saved counts; categories not reached yet keep their old entries.
            catFile.writeText(json.encodeToString(ListSerializer(DCategory.serializer()),
                cats.map { (cid, old) -> accounted[cid] ?: old }))
        }
        val counted = accounted.values
        // Categories skipped after a stop are left out of these sums.
        say("$label: ${counted.size} categories, ${counted.sumOf { it.total }} titles listed, " +
            "pages ${counted.sumOf { it.loaded }} of ${counted.sumOf { it.pages }}" +
            (if (stopped) " (stopped)" else ""))
    }

    private fun VodItem.toTitle() =
        DTitle(id, kind == VodKind.Series, title, year, tmdbId, categoryId)

    /** The provider as saved in the folder, or null when no channels were loaded yet */
    fun read(): Provider? {
        val chFile = File(folder, "channels.json")
        if (!chFile.exists()) return null
        val channels = json.decodeFromString(ListSerializer(DChannel.serializer()), chFile.readText())
            .map { MatchChannel(it.id, it.name, it.epgId, it.group) }
        val nowFile = File(folder, "now.json")
        val now = (if (nowFile.exists()) json.decodeFromString(ListSerializer(DShow.serializer()), nowFile.readText())
            else emptyList()).groupBy { it.channelId }
        // A missing vod folder gives no titles.
        val titles = File(folder, "vod").listFiles().orEmpty()
            .flatMap { json.decodeFromString(ListSerializer(DTitle.serializer()), it.readText()) }
            // A title listed in several categories is kept once
            .distinctBy { it.series to it.id }
        // A stopped provider is handed over without its source.
        return Provider(label, sourceFp, folder, channels, now, titles, if (stopped) null else this.source)
    }

    companion object {
        /** The pause between two page requests of one category */
        const val PAUSE_MS = 250L
    }
}

package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.awt.event.KeyEvent
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.source.StreamRequest

/** A channel of the first-week Home: one of the starter channels, or one made from an asset ([sample] is its sound). */
data class HomeChannel(val id: String, val name: String, val sample: String? = null)

data class ChannelGroup(val title: String, val channels: List<HomeChannel>)

/** A channel as its Home tile shows it, with how many of the catalogue's tracks are on it. */
data class ChannelTile(val channel: HomeChannel, val tracks: Int)

data class HomeTrack(val id: String, val title: String, val channel: String, val url: String)

/** A track the hub recommends, [rank] in its order. */
data class Candidate(val track: HomeTrack, val rank: Int)

/** A card of the Home's "ready to play" deck, from the deck's [page]. */
data class ReadyCard(val candidate: Candidate, val page: Int)

/** A model asset of the hub: a backend, a voice, a speech or music model. */
data class HubAsset(val id: String, val label: String, val kind: String, val ramGb: Int, val url: String, val sample: String?, val installed: Boolean)

/** Where the model assets come from: the hub a server's guide names, or an address of one's own. */
enum class HuggingServer { Guide, Custom }

data class HuggingSource(val server: HuggingServer, val url: String) {
    val label: String get() = "${server.name} $url"

    companion object {
        /** The source at [url] (no source when it is blank). */
        fun from(server: HuggingServer, url: String?): HuggingSource? =
            url?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }?.let { HuggingSource(server, it) }
    }
}

/** A way of running models, and the processors it runs on. */
data class Backend(val id: String, val label: String, val processors: Set<String>)

/** The machine the assets are chosen for. */
data class TargetDevice(val processor: String, val ramGb: Int)

object Backends {
    val Mlx = Backend("mlx", "MLX", setOf("arm64"))
    val Cpu = Backend("cpu", "CPU", setOf("arm64", "x86_64"))
    val all = listOf(Mlx, Cpu)

    /** A Mac with Apple silicon and [ramGb] of memory. */
    fun darwinDevice(ramGb: Int) = TargetDevice("arm64", ramGb)

    fun thisDevice(): TargetDevice {
        val arch = System.getProperty("os.arch").let { if (it == "aarch64" || it == "arm64") "arm64" else "x86_64" }
        val bytes = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize ?: 0L
        return TargetDevice(arch, (bytes shr 30).toInt())
    }
}

/**
 * Where the Home's focus is: row [index] (-1: nothing yet), the tile [key] (null: the row's first),
 * the tile a held shift started on ([noShift], "" when none) and how many presses in a row went the same way.
 */
data class HomeFocus(val index: Int, val noShift: String = "", val streak: Int = 0, val key: String? = null) {
    constructor(index: Int, noShift: String?, streak: Int) : this(index, noShift ?: "", streak)
}

/** What the tile last linked offers: its [key] is the tile's. */
data class HomeTvActions(val key: String)

/** A track asked to play: its address and whether the engine got it playing. */
data class TrackPlay(val url: String?, val anyStart: Boolean)

/** A tile of the Home: a channel, a track, an asset to get, or one being got. */
data class HomeTile(val key: String, val label: String, val note: String)

/** A lock moving along the punch card, from slot [from] since [start] (HomeMotion time). */
data class Move(val from: Int, val start: Long)

/**
 * The punch card's colour signals: green hands the card to the Home (visual, automatic) and moves
 * its live lock on, red takes it off (manual). A fire sends the whole card after a red warning.
 */
class Punchcard {
    private var lit by mutableStateOf(false)
    var isManual by mutableStateOf(false)
        private set
    var revision by mutableStateOf(0)
        private set
    var sends = 0
        private set
    var reds = 0
        private set
    var greens = 0
        private set
    var lastRed: Long? = null
        private set
    /** The latest signals, oldest first: G green, R red. */
    var sequence = ""
        private set
    /** The Home the card's greens move (the one that took it last). */
    var onGreen: (() -> Unit)? = null

    var isEnabled: Boolean
        get() = lit
        set(on) { lit = on; revision++ }
    val mode: String get() = if (isManual) "off/manual" else if (lit) "visual/auto" else "preview/lock"

    fun sendRed() {
        signal(false)
        lit = false; isManual = true; revision++
    }

    fun sendGreen() {
        signal(true)
        lit = true; isManual = false; revision++
        onGreen?.invoke()
    }

    /** The Home links a tile: the card is its again. */
    fun link() {
        lit = true; isManual = false; revision++
    }

    /** A red warning, then every hole of the card: green where it is punched. */
    fun fire(holes: List<Boolean>) {
        sendRed()
        holes.forEach(::signal)
    }

    private fun signal(green: Boolean) {
        sends++
        if (green) greens++ else { reds++; lastRed = System.currentTimeMillis() }
        sequence = (sequence + if (green) "G" else "R").takeLast(24)
    }

    companion object {
        val visual = Punchcard()
    }
}

/** The Home's motion clock (nanoseconds): this machine's, or a drive's that moves it frame by frame. */
object HomeMotion {
    var driven: Long? by mutableStateOf(null)
    val now: Long get() = driven ?: System.nanoTime()

    fun advance(nanos: Long) { driven = driven?.plus(nanos) }
}

/** Where the Home draws, in pixels of its 1280×960 screen. */
internal object HomeGeometry {
    const val WIDTH = 1280f
    const val HEIGHT = 960f
    const val ROW_TOP = 110f
    const val ROW_STEP = 170f
    const val TILE_TOP = 26f
    const val TILE_W = 180f
    const val TILE_H = 110f
    const val TILE_STEP = 192f
    const val LEFT = 40f
    const val SLOTS = 16
    const val SLOT_LEFT = 64f
    const val SLOT_STEP = 72f
    const val SLOT_W = 56f
    const val SLOT_TOP = 840f
    const val SLOT_H = 64f
    /** The strip of the punch card is where the Home moves (fractions of the screen). */
    val strip = Rect(SLOT_LEFT / WIDTH, SLOT_TOP / HEIGHT, (SLOT_LEFT + SLOTS * SLOT_STEP) / WIDTH, (SLOT_TOP + SLOT_H) / HEIGHT)
    /** How long a fire takes to move the locks. */
    const val FIRE_NANOS = 250_000_000L

    fun rowTop(row: Int) = ROW_TOP + row * ROW_STEP
    fun tile(row: Int, i: Int) = Rect(LEFT + i * TILE_STEP, rowTop(row) + TILE_TOP, LEFT + i * TILE_STEP + TILE_W, rowTop(row) + TILE_TOP + TILE_H)
    fun slot(at: Float) = Rect(SLOT_LEFT + at * SLOT_STEP, SLOT_TOP, SLOT_LEFT + at * SLOT_STEP + SLOT_W, SLOT_TOP + SLOT_H)
}

/** How many text fields hold the keyboard now (keys are theirs while any does). */
object TextEntry {
    var open by mutableStateOf(0)
}

/**
 * The first-week Home of an app started on its own (AppState()): the model assets it gets from a
 * hub, and a Home of channels and tracks with focus, links, locks on a punch card, previews and a
 * mix service playing what the workspace holds.
 */
class HomeStart(private val app: AppState) {
    /** The app was made for the first-week Home: the window shows it. */
    var shown = false

    // ---- setting up ----------------------------------------------------------------------

    var serverText by mutableStateOf("")
    var ready by mutableStateOf(false)
    var problem: String? by mutableStateOf(null)
    var targetDevice by mutableStateOf(Backends.thisDevice())
    var selectedSource: HuggingSource? by mutableStateOf(null)
    var server by mutableStateOf(HuggingServer.Guide)
    var custom: String? by mutableStateOf(null)
    private var guideSource: HuggingSource? by mutableStateOf(null)
    /** The Piper voices the guide allows (all of them when empty). */
    val approved = mutableStateListOf<String>()
    var assets by mutableStateOf(listOf<HubAsset>())
        private set
    var loading by mutableStateOf(false)
        private set
    var installing: String? by mutableStateOf(null)
        private set

    /** The hub read: the one chosen, else the address of one's own, else the guide's. */
    val source: HuggingSource?
        get() = selectedSource ?: if (server == HuggingServer.Custom) HuggingSource.from(server, custom) else guideSource
    val sources: List<HuggingSource>
        get() = listOfNotNull(guideSource, HuggingSource.from(HuggingServer.Custom, custom), selectedSource).distinct()
    val status: String
        get() = "${assets.size} assets, ${assets.count { it.installed }} installed, from ${source?.label ?: "no hub"}"

    /** Signs in to the server in [serverText]: its guide, its hub's assets, the Home. */
    fun login() {
        val base = serverText.trim().trimEnd('/')
        loading = true
        work("login", { loading = false }) {
            val guide = json("$base/api/guide").jsonObject
            approved.clear()
            approved += guide["approved"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
            val hub = HuggingSource(HuggingServer.Guide, guide["hub"]?.jsonPrimitive?.content ?: base)
            guideSource = hub
            server = HuggingServer.Guide
            loadAssets(hub)
            loadHome(hub)
        }
    }

    fun refresh() {
        val from = source ?: return run { problem = "no hub chosen" }
        loading = true
        work("catalogue", { loading = false }) { loadAssets(from) }
    }

    fun enterHome() {
        val from = source ?: return run { problem = "no hub chosen" }
        work("home") { loadHome(from) }
    }

    private fun loadAssets(from: HuggingSource) {
        assets = json("${from.url}/api/models").jsonArray.map { it.jsonObject }.filter(::fits).map { m ->
            val id = m.str("id")
            HubAsset(id, m.str("label"), m.str("kind"), m["ramGb"]?.jsonPrimitive?.int ?: 0, "${from.url}/resolve/$id",
                m["sample"]?.jsonPrimitive?.content?.let { from.url + it }, assetFile(id).isFile)
        }
        app.log.add("home start: ${assets.size} assets from ${from.label}")
    }

    /** Whether the target device runs [m]: its memory, its processor for a backend, the guide's word for a voice. */
    private fun fits(m: JsonObject): Boolean {
        val ram = m["ramGb"]?.jsonPrimitive?.int ?: 0
        return targetDevice.ramGb >= ram && when (m.str("kind")) {
            "backend" -> Backends.all.firstOrNull { it.id == m["backend"]?.jsonPrimitive?.content }?.let { targetDevice.processor in it.processors } == true
            "piper" -> approved.isEmpty() || m.str("id") in approved
            else -> true
        }
    }

    private fun loadHome(from: HuggingSource) {
        tracks = json("${from.url}/api/tracks").jsonArray.map { it.jsonObject }.map {
            HomeTrack(it.str("id"), it.str("title"), it.str("channel"), from.url + it.str("url"))
        }
        home = from
        readyCards = emptyList()
        readyCards = readyPage(1)
        readyPages = 1
        ready = true
        app.page = Page.Setup
        takeCard()
        app.log.add("home start: ${tracks.size} tracks, ${readyCards.size} ready")
    }

    /** Gets asset [id] from its hub (once) and makes a channel of it on the Home. */
    fun select(id: String) {
        val asset = assets.firstOrNull { it.id == id } ?: return
        if (installing != null) return
        if (asset.installed) return publish(asset)
        installing = id
        work("download ${asset.label}", { installing = null }) {
            val file = assetFile(id)
            val part = File(file.path + ".part").apply { parentFile.mkdirs() }
            open(asset.url).use { input -> part.outputStream().use { input.copyTo(it) } }
            check(part.renameTo(file)) { "could not keep $file" }
            assets = assets.map { if (it.id == id) it.copy(installed = true) else it }
            publish(asset)
            app.log.add("home start: got ${asset.label}")
        }
    }

    private fun publish(asset: HubAsset) {
        val channel = HomeChannel("own:${asset.id}", asset.label, asset.sample ?: return)
        if (made.none { it.id == channel.id }) made += channel
    }

    private fun assetFile(id: String) = File(home(), "assets/${id.replace(':', '_')}")

    // ---- the Home ------------------------------------------------------------------------

    private var home: HuggingSource? = null
    var tracks by mutableStateOf(listOf<HomeTrack>())
        private set
    var readyCards by mutableStateOf(listOf<ReadyCard>())
        private set
    private var readyPages by mutableStateOf(0)
    private var nextReady: List<ReadyCard>? by mutableStateOf(null)
    val favourites = mutableStateListOf<HomeChannel>()
    val made = mutableStateListOf<HomeChannel>()
    val liked = mutableStateListOf<String>()
    val previews = mutableStateListOf<String>()
    var picking by mutableStateOf(false)
    /** The channel the Home gives the keyboard to when the picker closes. */
    var pickReturn: String? by mutableStateOf(null)
    var focus by mutableStateOf(HomeFocus(-1))
    var actions by mutableStateOf(HomeTvActions(""))
    private var lastPress = 0

    val extendWaiting: Boolean get() = nextReady != null
    val extended: Boolean get() = readyPages > 1

    private fun readyPage(page: Int): List<ReadyCard> {
        val from = home ?: return emptyList()
        val got = json("${from.url}/api/ready?page=$page").jsonObject
        return got["tracks"]!!.jsonArray.mapIndexedNotNull { i, id ->
            tracks.firstOrNull { it.id == id.jsonPrimitive.content }?.let { ReadyCard(Candidate(it, readyCards.size + i + 1), page) }
        }
    }

    /** Asks the hub for the deck's next page; [extend] then deals it. */
    fun fetchReady() {
        val page = readyPages + 1
        work("ready page $page") { nextReady = readyPage(page) }
    }

    fun extend() {
        val next = nextReady ?: return
        readyCards = readyCards + next
        readyPages++
        nextReady = null
    }

    fun tracksOn(channel: HomeChannel) = tracks.count { it.channel == channel.id }

    fun toggle(channel: HomeChannel) {
        if (favourites.removeAll { it.id == channel.id }) return
        favourites += channel
    }

    fun closePicker() {
        picking = false
        pickReturn = favourites.firstOrNull()?.id
    }

    /** The rows top to bottom: your channels (every channel until some are yours), ready to play, to get, made by you. */
    fun rows(): List<List<HomeTile>> = listOf(
        favourites.ifEmpty { STARTER.flatMap { it.channels } }.map { HomeTile(it.id, it.name, "${tracksOn(it)} tracks") },
        readyCards.map { HomeTile(it.candidate.track.id, it.candidate.track.title, "Ready") },
        assets.filter { it.kind != "backend" && !it.installed }.map { HomeTile(it.id, it.label, "Get") },
        made.map { HomeTile(it.id, it.name, "Made by you") } +
            listOfNotNull(assets.firstOrNull { it.id == installing && it.sample != null }?.let { HomeTile("getting:${it.id}", it.label, "Getting…") }),
    )

    /** The focused tile (row, place): the one [focus] names, else the first of its row or the next row that has tiles. */
    fun focused(rows: List<List<HomeTile>> = rows()): Pair<Int, Int>? {
        rows.forEachIndexed { r, row -> row.indexOfFirst { it.key == focus.key }.takeIf { it >= 0 }?.let { return r to it } }
        if (focus.index < 0) return null
        val start = focus.index.coerceAtMost(rows.lastIndex)
        val r = (start..rows.lastIndex).firstOrNull { rows[it].isNotEmpty() } ?: (start downTo 0).firstOrNull { rows[it].isNotEmpty() }
        return r?.let { it to 0 }
    }

    /** An arrow key: moves the focus; shift held on a tile and let go there locks it. */
    fun press(code: Int, shift: Boolean, released: Boolean): Boolean {
        val rows = rows()
        val at = focused(rows)?.let { (r, i) -> rows[r][i].key }
        if (shift) {
            if (!released) focus = focus.copy(noShift = at.orEmpty())
            else {
                val held = focus.noShift
                focus = focus.copy(noShift = "")
                if (held.isNotEmpty() && held == at) punch(held)
            }
            return true
        }
        if (released) return true
        val streak = if (code == lastPress) focus.streak + 1 else 0
        lastPress = code
        val (r, i) = focused(rows) ?: return firstFocus(rows)
        fun row(from: IntProgression) = from.firstOrNull { it in rows.indices && rows[it].isNotEmpty() }
        val (nr, ni) = when (code) {
            KeyEvent.VK_LEFT -> r to (i - 1).coerceAtLeast(0)
            KeyEvent.VK_RIGHT -> r to (i + 1).coerceAtMost(rows[r].lastIndex)
            KeyEvent.VK_UP -> row(r - 1 downTo 0)?.let { it to i.coerceAtMost(rows[it].lastIndex) } ?: (r to i)
            KeyEvent.VK_DOWN -> row(r + 1..rows.lastIndex)?.let { it to i.coerceAtMost(rows[it].lastIndex) } ?: (r to i)
            else -> return false
        }
        focus = HomeFocus(nr, focus.noShift, streak, rows[nr][ni].key)
        return true
    }

    private fun firstFocus(rows: List<List<HomeTile>>): Boolean {
        val r = rows.indexOfFirst { it.isNotEmpty() }.takeIf { it >= 0 } ?: return false
        focus = HomeFocus(r, focus.noShift, 0, rows[r][0].key)
        return true
    }

    /** Puts the focus back on the tile it resolves to; false when the Home has none. */
    fun refocus(): Boolean {
        val rows = rows()
        val (r, i) = focused(rows) ?: return false
        focus = focus.copy(index = r, key = rows[r][i].key)
        return true
    }

    /** Links the tile at [point]: it takes the focus, its actions show, and the punch card is the Home's. */
    fun linkAt(point: Offset) {
        rows().forEachIndexed { r, row ->
            row.indices.firstOrNull { HomeGeometry.tile(r, it).contains(point) }?.let { i ->
                focus = HomeFocus(r, focus.noShift, 0, row[i].key)
                actions = HomeTvActions(row[i].key)
                Punchcard.visual.link()
                return
            }
        }
    }

    fun rowRect(card: String): Rect? {
        rows().forEachIndexed { r, row ->
            row.indexOfFirst { it.key == card || it.label == card }.takeIf { it >= 0 }?.let { i ->
                return HomeGeometry.tile(r, i).takeIf { it.right <= HomeGeometry.WIDTH }
            }
        }
        return null
    }

    fun focusedTile(): Offset? = focused()?.let { (r, i) -> HomeGeometry.tile(r, i).topLeft }

    // ---- the punch card ------------------------------------------------------------------

    /** The locked tiles' slots on the punch card. */
    var slots by mutableStateOf(mapOf<String, Int>())
        private set
    /** The live lock's slot: where the next lock goes. */
    var cursor by mutableStateOf(0)
        private set
    var moves by mutableStateOf(mapOf<String, Move>())
        private set

    /** Locks [key] in the live slot (a tile locked again moves there); a channel locked is a favourite. */
    fun punch(key: String) {
        slots = slots + (key to cursor)
        STARTER.flatMap { it.channels }.firstOrNull { it.id == key }?.takeIf { c -> favourites.none { it.id == c.id } }?.let { favourites += it }
        cursor = free(cursor + 1)
    }

    /** Unlocks [key], and fires the card: every other lock and the live one move to slots none of them held. */
    fun unlock(key: String) {
        if (key !in slots) return
        val rest = (slots - key).entries.sortedBy { it.value }
        val taken = (rest.map { it.value } + cursor).toMutableSet()
        var at = cursor
        val moved = rest.associate { (k, _) -> k to free(at + 1, taken).also { taken += it; at = it } }
        val now = HomeMotion.now
        moves = rest.associate { (k, v) -> k to Move(v, now) } + (LIVE to Move(cursor, now))
        slots = moved
        cursor = free(at + 1, taken)
        Punchcard.visual.fire((0 until HomeGeometry.SLOTS).flatMap { s -> List(8) { s in slots.values } })
        app.log.add("home start: unlocked $key, fired ${slots.size} locks")
    }

    private fun free(from: Int, taken: Set<Int> = slots.values.toSet()): Int =
        (0 until HomeGeometry.SLOTS).map { (from + it) % HomeGeometry.SLOTS }.firstOrNull { it !in taken } ?: (from % HomeGeometry.SLOTS)

    /** Where lock [key] (in [slot]) is drawn now: on its way there while a fire moves it. */
    fun drawn(key: String, slot: Int, now: Long = HomeMotion.now): Float {
        val m = moves[key] ?: return slot.toFloat()
        val t = (now - m.start).toFloat() / HomeGeometry.FIRE_NANOS
        return if (t >= 1f) slot.toFloat() else m.from + (slot - m.from) * t.coerceAtLeast(0f)
    }

    fun moving(now: Long = HomeMotion.now) = moves.values.any { now - it.start < HomeGeometry.FIRE_NANOS }

    fun actionRect(kind: String, key: String? = null): Rect? = when {
        kind != "lock" -> null
        key == null -> HomeGeometry.slot(drawn(LIVE, cursor))
        else -> slots[key]?.let { HomeGeometry.slot(drawn(key, it)) }
    }

    fun actionRects(kind: String): List<Rect> =
        if (kind != "lock") emptyList() else listOfNotNull(actionRect(kind)) + slots.keys.mapNotNull { actionRect(kind, it) }

    /** This Home takes the punch card: its greens move the live lock on. */
    fun takeCard() {
        Punchcard.visual.onGreen = { cursor = free(cursor + 1) }
    }

    fun saveSlots() {
        val text = buildJsonObject {
            put("cursor", cursor)
            put("slots", buildJsonObject { slots.forEach { (k, v) -> put(k, v) } })
        }
        Local(home()).write(SLOTS_FILE, text.toString())
    }

    /** The punch card as it was saved, once the Home is ready. */
    fun restoreSlots() {
        if (!ready) return
        val saved = Local(home()).read(SLOTS_FILE)?.let { Json.parseToJsonElement(it).jsonObject } ?: return
        cursor = saved["cursor"]!!.jsonPrimitive.int
        slots = saved["slots"]!!.jsonObject.mapValues { it.value.jsonPrimitive.int }
        moves = emptyMap()
    }

    /** A Home of its own for a drive: nothing picked, made, liked, previewed or locked; the card and the pictures are its. */
    fun isolate() {
        favourites.clear(); made.clear(); liked.clear(); previews.clear()
        slots = emptyMap(); cursor = 0; moves = emptyMap(); pickReturn = null
        driven = app
        takeCard()
    }

    // ---- playing -------------------------------------------------------------------------

    var playing: String? by mutableStateOf(null)
        private set
    /** The sets the workspace holds (a channel of yours, a recommended track), in the order opened. */
    val workspace = mutableStateListOf<String>()
    /** The sets the mix service plays now. */
    var mix by mutableStateOf(listOf<String>())
        private set
    var serviceRunning by mutableStateOf(false)
        private set
    private var service: Job? = null
    private var preview: Job? = null

    private fun soundOf(id: String): Pair<String, String>? =
        tracks.firstOrNull { it.id == id }?.let { it.title to it.url }
            ?: (made + favourites).firstOrNull { it.id == id }?.let { c -> (c.sample ?: tracks.firstOrNull { it.channel == c.id }?.url)?.let { c.name to it } }

    /** Plays [id] and waits (15 s at most) for the engine to start it. */
    suspend fun play(id: String): TrackPlay {
        val (title, url) = soundOf(id) ?: return TrackPlay(null, false)
        preview?.cancel()
        playing = "Playing $title"
        app.engine.open(StreamRequest(url), 1000)
        val started = withTimeoutOrNull(15_000) { while (!app.engine.playing()) delay(100); true } == true
        app.log.add("home start: $title ${if (started) "plays" else "did not start"}")
        return TrackPlay(url, started)
    }

    /** Previews [id], over and over when [repeat]. */
    fun preview(id: String, repeat: Boolean) {
        val (title, url) = soundOf(id) ?: return
        if (id !in previews) previews += id
        playing = "Preview $title" + if (repeat) " (repeating)" else ""
        preview?.cancel()
        preview = app.scope.launch(Dispatchers.IO) {
            do {
                app.engine.open(StreamRequest(url), 1000)
                delay(1000)
                while (isActive && app.engine.playing()) delay(250)
            } while (repeat && isActive)
        }
    }

    /** Opens set [id] in the workspace; the mix service plays the workspace while it holds anything. */
    fun openSet(id: String) {
        if (id !in workspace) workspace += id
        if (service?.isActive == true) return
        preview?.cancel()
        service = app.scope.launch(Dispatchers.IO) {
            serviceRunning = true
            try {
                while (workspace.isNotEmpty()) {
                    mix = workspace.toList()
                    playing = "Mix: " + mix.joinToString(" + ") { soundOf(it)?.first ?: it }
                    // A set opened or closed starts the mix again with it.
                    for (set in mix) {
                        val (_, url) = soundOf(set) ?: continue
                        app.engine.open(StreamRequest(url), 1000)
                        delay(1000)
                        while (app.engine.playing() && workspace.toList() == mix) delay(250)
                        if (workspace.toList() != mix) break
                    }
                }
            } finally {
                serviceRunning = false
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Runs [block] off the window's thread; a failure is kept in [problem] and the log. */
    private fun work(what: String, done: () -> Unit = {}, block: suspend () -> Unit) {
        app.scope.launch(Dispatchers.IO) {
            try {
                block()
                problem = null
            } catch (e: Exception) {
                problem = "$what: ${e.message}"
                app.log.add("home start: $problem")
            } finally {
                done()
            }
        }
    }

    private fun open(url: String) = URI(url).toURL().openConnection().apply { connectTimeout = 10_000; readTimeout = 30_000 }.getInputStream()

    private fun json(url: String): JsonElement = Json.parseToJsonElement(open(url).use { it.readBytes().decodeToString() })

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    companion object {
        /** The system property naming the home-start app's folder: blank for a fresh one in this run. */
        const val HOME_PROPERTY = "lorvizo.home"
        private const val SLOTS_FILE = "punch-slots.json"
        private const val LIVE = ""
        private val fresh by lazy { Files.createTempDirectory("lorvizo-home").toFile() }

        /** The app the drives' pictures show (the isolated Home). */
        var driven: AppState? = null
            private set

        fun home(): File = System.getProperty(HOME_PROPERTY).let {
            when {
                it == null -> Local.defaultDir()
                it.isBlank() -> fresh
                else -> File(it)
            }
        }

        /** The Mac the home-start app runs on. */
        val platform: AppPlatform get() = shownPlatform ?: tv.lorvizo.mac.MacPlatform

        fun scope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        val STARTER = listOf(
            ChannelGroup("Moods", listOf(HomeChannel("calm", "Calm"), HomeChannel("focus", "Focus"), HomeChannel("energy", "Energy"))),
            ChannelGroup("Styles", listOf(HomeChannel("jazz", "Jazz"), HomeChannel("ambient", "Ambient"), HomeChannel("electronic", "Electronic"))),
            ChannelGroup("Voices", listOf(HomeChannel("stories", "Stories"), HomeChannel("news", "News"), HomeChannel("poems", "Poems"))),
        )
    }
}

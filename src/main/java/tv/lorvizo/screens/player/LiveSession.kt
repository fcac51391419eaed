package tv.lorvizo.screens.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.lorvizo.player.Refusals
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.StreamRequest

/**
 * The live channel on one screen ([screen] 0 is the main one), played on [engine].
 *
 * A watchdog looks at the picture twice a second. A stream that shows nothing, or whose picture
 * stops for [FREEZE_MS], is restarted, at most [PACE_MS].size times with growing waits; a stream
 * the provider refuses (HTTP 401 or 403) fails at once and is not asked for again. When the
 * restarts don't help, the channel's next copy ([copies]) is tried. Every step is logged as
 * "tune <screen> <channel>: …".
 *
 * [resolve] turns an [Ask] into a stream; [play] may be given another resolver.
 */
class LiveSession(
    private val engine: VideoEngine,
    private val scope: CoroutineScope,
    private val log: EventLog,
    private val resolve: suspend (Ask) -> StreamRequest = { error("no playlist to ask") },
    private val screen: Int = 0,
) {
    sealed interface Status {
        data object Idle : Status
        data object Opening : Status
        data object Playing : Status

        /** [takeOver]: the playlist is playing elsewhere and may be taken over; [refused]: the provider refused it. */
        data class Failed(val takeOver: Boolean, val refused: Boolean, val message: String) : Status
    }

    /** What a resolver is asked for: [channel] live, or from [from] (epoch seconds) on its archive. */
    data class Ask(val channel: SourceChannel, val from: Long? = null, val takeOver: Boolean = false)

    /** Thrown by a resolver when the playlist is playing on another screen that this one may take over. */
    class InUse(message: String) : Exception(message)

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status

    var channel: SourceChannel? by mutableStateOf(null)
        private set

    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused

    /** The epoch second being played when behind live; null when live. */
    private val _behind = MutableStateFlow<Long?>(null)
    val behind: StateFlow<Long?> = _behind

    private val _badges = MutableStateFlow(emptyList<String>())
    val badges: StateFlow<List<String>> = _badges

    /** For each freeze fixed, the ms from spotting it to the picture coming back. */
    private val _recoveries = MutableStateFlow(emptyList<Long>())
    val recoveries: StateFlow<List<Long>> = _recoveries

    private var mutedState by mutableStateOf(false)
    var muted: Boolean
        get() = mutedState
        set(value) {
            mutedState = value
            engine.setVolume(if (value) 0 else 100)
        }

    /** Told of trouble worth a report: ("refused" | "freeze", "<channel>: what happened"). */
    var onIncident: ((String, String) -> Unit)? = null

    /** Other copies of a channel, tried in turn when it won't play. */
    var copies: (SourceChannel) -> List<SourceChannel> = { emptyList() }

    var bufferMs = 1500
    var options = VideoEngine.Options()

    private val lock = Any()
    private var job: Job? = null
    private var opened = false
    private var ask: Ask? = null
    private var resolver = resolve

    fun play(channel: SourceChannel, resolver: suspend (Ask) -> StreamRequest = resolve, from: Long? = null) =
        start(Ask(channel, from), resolver)

    /** Plays the channel that failed as in use elsewhere, taking the playlist over. */
    fun takeOver() {
        ask?.let { start(it.copy(takeOver = true), resolver) }
    }

    fun goLive() {
        val a = ask ?: return
        if (_behind.value != null) start(a.copy(from = null), resolver)
    }

    /** Moves [seconds] on (or back) in the channel's archive; reaching now goes live. */
    fun skip(seconds: Int) {
        val a = ask ?: return
        val now = System.currentTimeMillis() / 1000
        val at = (_behind.value ?: now) + seconds
        if (at < now - LIVE_EDGE_S && a.channel.archiveHours > 0) start(a.copy(from = at), resolver) else goLive()
    }

    fun togglePause() {
        if (ask == null) return
        _paused.value = !_paused.value
        engine.setPaused(_paused.value)
    }

    fun stats(): VideoEngine.Stats? = engine.stats()

    /** Stops the picture but not the sound, as a frozen stream does; the watchdog should fix it. */
    fun freezeForTest() {
        ask?.let { note(it.channel.name, "picture frozen for a test") }
        engine.freezePictureForTest()
    }

    /** Stops playing; the status turns Idle once the work under way (a resolver, say) has ended. */
    fun stop() {
        val old = synchronized(lock) {
            job.also {
                job = null
                ask = null
                if (opened) engine.stop()
                opened = false
            }
        }
        channel = null
        reset(null)
        old?.cancel()
        if (old == null || old.isCompleted) _status.value = Status.Idle
        else old.invokeOnCompletion { synchronized(lock) { if (job == null) _status.value = Status.Idle } }
    }

    private fun start(a: Ask, r: suspend (Ask) -> StreamRequest) {
        synchronized(lock) {
            job?.cancel()
            if (opened) engine.stop()
            opened = false
            ask = a
            resolver = r
            channel = a.channel
            reset(a.from)
            _status.value = Status.Opening
            job = scope.launch { run(a, r) }
        }
    }

    private fun reset(from: Long?) {
        _paused.value = false
        _behind.value = from
        _badges.value = emptyList()
    }

    private suspend fun run(first: Ask, resolver: suspend (Ask) -> StreamRequest) {
        val me = currentCoroutineContext().job
        fun mine() = job === me
        fun say(s: Status) = synchronized(lock) { if (mine()) _status.value = s }
        fun close() = synchronized(lock) {
            if (mine() && opened) engine.stop()
            if (mine()) opened = false
        }

        var ask = first
        var restarts = 0
        var spotted = 0L   // when the present trouble was spotted; 0 when there is none
        var froze = false  // whether it began as a freeze of a picture that had been playing
        var fixedAt = 0L
        val tried = mutableSetOf(ask.channel.id)
        while (true) {
            val name = ask.channel.name
            note(name, "asking for the link")
            val request = try {
                resolver(ask)
            } catch (e: InUse) {
                note(name, "playing elsewhere: ${e.message}")
                say(Status.Failed(takeOver = true, refused = false, message = e.message ?: IN_USE))
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                note(name, "no link: ${e.message}")
                null
            }
            var frozeNow = false
            if (request != null) {
                synchronized(lock) {
                    if (!mine()) return
                    engine.open(request, bufferMs, options)
                    opened = true
                }
                engine.setVolume(if (muted) 0 else 100)
                val openedAt = System.currentTimeMillis()
                // libVLC repeats a still picture to the screen, so pictures are counted as its stats do.
                var shown = 0
                var changedAt = openedAt
                var audio = 0
                var soundAt = 0L
                var picture = false
                while (true) {
                    delay(TICK_MS)
                    val now = System.currentTimeMillis()
                    val stats = engine.stats()
                    if (stats != null && stats.playedAudioBuffers > audio) {
                        audio = stats.playedAudioBuffers
                        soundAt = now
                    }
                    if (stats != null && stats.displayedPictures > shown) {
                        shown = stats.displayedPictures
                        changedAt = now
                        if (!picture) {
                            picture = true
                            note(name, "picture after ${now - openedAt} ms")
                            engine.setVolume(if (muted) 0 else 100)
                            _badges.value = engine.badges()
                            if (spotted != 0L) {
                                val took = now - spotted
                                if (froze) {
                                    note(name, "freeze fixed by restart $restarts, picture back $took ms after it was spotted")
                                    _recoveries.value += took
                                } else note(name, "playing after restart $restarts")
                                fixedAt = now
                                spotted = 0L
                            }
                            say(Status.Playing)
                        }
                        ask.from?.let { _behind.value = it + engine.position() / 1000 }
                        continue
                    }
                    if (_paused.value) {
                        changedAt = now
                        continue
                    }
                    val problem = engine.problem
                    if (!picture && (problem != null || now - openedAt >= FIRST_PICTURE_MS)) {
                        val code = withContext(Dispatchers.IO) { answer(request) }
                        val vlc = problem?.substringAfter("player error: ")?.substringBefore(" / ")
                        if (code == 401 || code == 403) {
                            val summary = "$name: refused by the provider (HTTP $code)${vlc?.let { "; $it" } ?: ""}"
                            log.add("tune $screen $summary")
                            onIncident?.invoke("refused", summary)
                            close()
                            say(Status.Failed(takeOver = false, refused = true, message = Refusals.MESSAGE))
                            return
                        }
                        note(name, when (code) {
                            null -> "its address didn't answer"
                            0, 200 -> "nothing arrived in ${(now - openedAt) / 1000} s${vlc?.let { " ($it)" } ?: ""}"
                            else -> "the provider answered HTTP $code"
                        })
                        break
                    }
                    if (picture && (problem != null || now - changedAt >= FREEZE_MS)) {
                        if (problem != null) note(name, "the stream stopped: $problem (shown $shown)")
                        else {
                            val summary = "$name: picture froze for ${(now - changedAt) / 1000} s " +
                                if (now - soundAt < 2 * TICK_MS + 100) "with sound playing" else "and the sound stopped too"
                            log.add("tune $screen $summary (shown $shown)")
                            if (spotted == 0L && now - fixedAt > CALM_MS) onIncident?.invoke("freeze", summary)
                        }
                        frozeNow = true
                        break
                    }
                }
            }
            close()
            if (spotted == 0L) {
                spotted = System.currentTimeMillis()
                froze = frozeNow
                if (spotted - fixedAt > CALM_MS) restarts = 0
            }
            if (restarts == PACE_MS.size) {
                note(name, "$restarts restarts, stopped trying")
                val copy = copies(ask.channel).firstOrNull { it.id !in tried }
                if (copy == null || ask.from != null) {
                    say(Status.Failed(takeOver = false, refused = false, message = STOPPED))
                    return
                }
                note(name, "moving to its copy ${copy.name}")
                tried += copy.id
                ask = Ask(copy, null, ask.takeOver)
                synchronized(lock) { if (mine()) { channel = copy; this.ask = ask } }
                restarts = 0
                spotted = 0L
                continue
            }
            val wait = PACE_MS[restarts++]
            note(name, "restart $restarts in $wait ms")
            delay(wait)
            ask = ask.copy(from = _behind.value)
        }
    }

    /** The HTTP status the stream's address answers with; null when nothing answered, 0 when no status came. */
    private fun answer(request: StreamRequest): Int? = try {
        val http = URI(request.url).toURL().openConnection() as? HttpURLConnection
        if (http == null) 0
        else {
            http.connectTimeout = 3_000
            http.readTimeout = 3_000
            request.userAgent?.let { http.setRequestProperty("User-Agent", it) }
            try {
                http.connect()
                try { http.responseCode } catch (e: IOException) { 0 }
            } catch (e: IOException) {
                null
            } finally {
                http.disconnect()
            }
        }
    } catch (e: Exception) {
        0
    }

    private fun note(name: String, what: String) = log.add("tune $screen $name: $what")

    companion object {
        const val TICK_MS = 500L
        const val FREEZE_MS = 4_000L
        const val FIRST_PICTURE_MS = 10_000L

        /** The waits before the restarts of one trouble; when they are used up, it stops trying. */
        val PACE_MS = listOf(500L, 2_000L, 5_000L, 10_000L)

        /** A picture that holds this long after a fix starts the count of restarts over. */
        const val CALM_MS = 60_000L

        /** Closer to now than this is live. */
        const val LIVE_EDGE_S = 10L

        const val STOPPED = "This channel stopped and didn't come back. Try it again in a moment, or try another."
        const val IN_USE = "This playlist is playing on another screen."
    }
}

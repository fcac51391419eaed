package tv.lorvizo.screens.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.StreamRequest

/**
 * A film or an episode, [T] saying which, played on [engine]. While it plays, and when it stops
 * or ends, the place reached goes to [onPlace] (what, position ms, length ms).
 */
class VodSession<T>(
    private val engine: VideoEngine,
    private val scope: CoroutineScope,
    private val log: EventLog,
) {
    sealed interface Status {
        data object Idle : Status
        data object Opening : Status
        data object Playing : Status
        data class Failed(val message: String) : Status
    }

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status

    private val _position = MutableStateFlow(0L)
    val position: StateFlow<Long> = _position

    private val _length = MutableStateFlow(0L)
    val length: StateFlow<Long> = _length

    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused

    var onPlace: (T, Long, Long) -> Unit = { _, _, _ -> }

    var bufferMs = 3000
    var options = VideoEngine.Options()

    private val lock = Any()
    private var job: Job? = null
    private var what: T? = null

    /** Plays [request] from [startMs] in. */
    fun play(what: T, request: StreamRequest, startMs: Long = 0L) {
        stop()
        synchronized(lock) {
            this.what = what
            _position.value = startMs
            _length.value = 0L
            _status.value = Status.Opening
            job = scope.launch { run(what, request, startMs) }
        }
    }

    fun togglePause() {
        if (_status.value != Status.Playing) return
        _paused.value = !_paused.value
        engine.setPaused(_paused.value)
    }

    fun seekTo(ms: Long) {
        if (_status.value != Status.Playing) return
        engine.seek(ms, _length.value)
        _position.value = ms
    }

    /** Stops, telling [onPlace] where it got to. */
    fun stop() {
        val (old, was) = synchronized(lock) {
            (job to what).also {
                job = null
                what = null
                if (it.first != null) engine.stop()
            }
        }
        old?.cancel()
        if (was != null && _status.value == Status.Playing) onPlace(was, _position.value, _length.value)
        _paused.value = false
        _status.value = Status.Idle
    }

    private suspend fun run(what: T, request: StreamRequest, startMs: Long) {
        val me = currentCoroutineContext().job
        synchronized(lock) {
            if (job !== me) return
            engine.open(request, bufferMs, options, startMs / 1000)
        }
        val openedAt = System.currentTimeMillis()
        var told = openedAt
        var playing = false
        while (true) {
            delay(500)
            val now = System.currentTimeMillis()
            val problem = engine.problem
            synchronized(lock) {
                if (job !== me) return
                engine.length().takeIf { it > 0 }?.let { _length.value = it }
                if (engine.playing()) engine.position().takeIf { it > 0 }?.let { _position.value = it }
                if (!playing && engine.playing() && (engine.delivered > 0 || engine.position() > 0)) {
                    playing = true
                    log.add("vod: playing after ${now - openedAt} ms, from ${_position.value / 1000} s")
                    _status.value = Status.Playing
                }
                when {
                    playing && problem == "stream ended" -> {
                        log.add("vod: ended at ${_position.value / 1000} s")
                        onPlace(what, _length.value.takeIf { it > 0 } ?: _position.value, _length.value)
                        job = null
                        this.what = null
                        engine.stop()
                        _status.value = Status.Idle
                        return
                    }
                    problem != null || (!playing && now - openedAt >= FIRST_PICTURE_MS) -> {
                        log.add("vod: failed: ${problem ?: "nothing arrived in ${(now - openedAt) / 1000} s"}")
                        job = null
                        this.what = null
                        engine.stop()
                        _status.value = Status.Failed(FAILED)
                        return
                    }
                    playing && now - told >= PLACE_EVERY_MS -> {
                        told = now
                        onPlace(what, _position.value, _length.value)
                    }
                }
            }
        }
    }

    companion object {
        const val FIRST_PICTURE_MS = 20_000L
        const val PLACE_EVERY_MS = 10_000L
        const val FAILED = "This didn't play. The provider may not have it right now; try again in a moment."
    }
}

package tv.lorvizo.mac.player

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Callback
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.File
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import tv.lorvizo.mac.vlc.LibVlc
import tv.lorvizo.mac.vlc.LibVlcCore
import tv.lorvizo.mac.vlc.MediaStats
import tv.lorvizo.mac.vlc.Vlc
import tv.lorvizo.player.StreamBadges
import tv.lorvizo.screens.player.PictureMode
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.source.StreamRequest

/**
 * libVLC as a [VideoEngine]. Frames arrive via callbacks JNA hands us on VLC's
 * threads, become a Skia image, and Compose draws them — no native window to
 * lodge on top of the app.
 */
internal class VlcPlayer : VideoEngine {
    private val lib = Vlc.lib
    private val player: Pointer =
            lib.libvlc_media_player_new(Vlc.instance)
                    ?: error("libVLC wouldn't make a player: ${lib.libvlc_errmsg()}")
    private var media: Pointer? = null
    private val sink = FrameSink()
    /**
     * One native buffer, reused by every stats() call.
     */
    private val statsBuffer = Memory(MediaStats.SIZE.toLong())

    /** What went wrong, if anything — cleared by [open]. */
    @Volatile override var problem: String? = null
        private set

    /** When the current media was opened; errors logged since then describe a failure. */
    @Volatile private var openedAt = 0L

    private val onEvent =
            LibVlc.EventCallback { event, _ ->
                when (event.getInt(0)) {
                    LibVlc.EVENT_END_REACHED -> problem = "stream ended"
                    LibVlc.EVENT_ERROR -> {
                        // If nothing was collected since this open, the last libVLC message is
                        // tried. A blank or failing lookup leaves plain "player error".
                        val recent = Vlc.recentErrors(openedAt)
                        val detail =
                                recent.ifEmpty {
                                    runCatching { lib.libvlc_errmsg() }.getOrNull()?.takeIf { it.isNotBlank() }
                                            ?.let { ": $it" }
                                            ?: ""
                                }
                        problem = "player error$detail"
                    }
                }
            }

    init {
        // VLC calls these from its own threads; keep those threads attached to the JVM.
        val attach = CallbackThreadInitializer(true, false, "libvlc")
        // JNA calls only reach live callback objects, so each one is held in a property for the
        // player's lifetime.
        for (cb in listOf<Callback>(onEvent, sink.format, sink.cleanup, sink.lockPicture, sink.display)) {
            Native.setCallbackThreadInitializer(cb, attach)
        }

        val events = lib.libvlc_media_player_event_manager(player)
        lib.libvlc_event_attach(events, LibVlc.EVENT_ERROR, onEvent, null)
        lib.libvlc_event_attach(events, LibVlc.EVENT_END_REACHED, onEvent, null)

        // Frames go to the sink instead of a native window.
        lib.libvlc_video_set_format_callbacks(player, sink.format, sink.cleanup)
        lib.libvlc_video_set_callbacks(player, sink.lockPicture, null, sink.display, null)
    }

    /** Frame counters kept by the sink. */
    override val delivered: Long
        get() = sink.delivered.get()
    override val drawn: Long
        get() = sink.drawn.get()

    /** Starts playing [request], with [bufferMs] of network and live caching. */
    override fun open(
            request: StreamRequest,
            bufferMs: Int,
            options: VideoEngine.Options,
            startAtS: Long
    ) {
        // Drops any previous media and its frames first; with nothing open this does nothing.
        stop()
        problem = null
        // Stamped before playback starts, so errors from this open count and older ones don't.
        openedAt = System.currentTimeMillis()
        val m =
                lib.libvlc_media_new_location(Vlc.instance, request.url)
                        ?: error("libVLC can't open that address")
        listOfNotNull(
                        ":network-caching=$bufferMs",
                        ":live-caching=$bufferMs",
                        request.userAgent?.let { ":http-user-agent=$it" },
                        options.audioLanguage
                                .takeIf { it.isNotEmpty() }
                                ?.let { ":audio-language=$it" },
                        // Only asked for when captions are shown automatically.
                        options.subtitleLanguage
                                .takeIf { it.isNotEmpty() && options.autoCaptions }
                                ?.let { ":sub-language=$it" },
                        startAtS.takeIf { it > 0 }?.let { ":start-time=$it" }
                )
                .forEach { lib.libvlc_media_add_option(m, it) }
        media = m
        captionLook(options)
        lib.libvlc_media_player_set_media(player, m)
        lib.libvlc_media_player_play(player)
    }

    /**
     * Names already created on this player; later opens only set their values.
     */
    private val made = mutableSetOf<String>()

    /** How the captions look: a box behind them, or an outline around them. */
    private fun captionLook(options: VideoEngine.Options) {
        // Without the core library the captions keep libVLC's defaults. Failures while setting
        // them are swallowed so playback still opens.
        val core = Vlc.core ?: return
        val want =
                buildList {
                    add("sub-text-scale" to options.captionScale)
                    if (options.captionBox) {
                        // translucent black box
                        add("freetype-background-opacity" to 170)
                        add("freetype-background-color" to 0x000000)
                        add("freetype-outline-thickness" to 0)
                    } else {
                        add("freetype-background-opacity" to 0)
                        add("freetype-outline-thickness" to 4)
                    }
                }
        runCatching {
            for ((name, value) in want) {
                if (made.add(name)) core.var_Create(player, name, LibVlcCore.VLC_VAR_INTEGER)
                core.var_SetChecked(player, name, LibVlcCore.VLC_VAR_INTEGER, value.toLong())
            }
        }
    }

    /** Stops and forgets the media, keeping the player for the next open. */
    override fun stop() {
        // Nothing to stop when no media is open, so repeated calls and release() are harmless.
        val m = media ?: return
        lib.libvlc_media_player_stop(player)
        lib.libvlc_media_release(m)
        media = null
        sink.clear()
    }

    override fun setPaused(paused: Boolean) {
        lib.libvlc_media_player_set_pause(player, if (paused) 1 else 0)
    }

    /** True once playback is actually running. */
    override fun playing(): Boolean = media != null && lib.libvlc_media_player_is_playing(player) != 0

    /**
     * With no media open this reports 0, and negative values from libVLC are clamped to 0.
     */
    override fun position(): Long = if (media == null) 0 else lib.libvlc_media_player_get_time(player).coerceAtLeast(0)
    override fun length(): Long = if (media == null) 0 else lib.libvlc_media_player_get_length(player).coerceAtLeast(0)

    /**
     * Seeks to [ms]. When libVLC reports no length for the stream, the seek
     * goes by position, using [knownLength].
     */
    override fun seek(
            ms: Long,
            knownLength: Long
    ) {
        if (media == null) return
        val len = lib.libvlc_media_player_get_length(player)
        // A length of zero or less means libVLC doesn't know it, so the seek becomes a fraction of
        // the caller's length.
        if (len <= 0 && knownLength > 0) {
            lib.libvlc_media_player_set_position(
                    player,
                    (ms.toFloat() / knownLength).coerceIn(0f, 0.999f)
            )
        } else {
            lib.libvlc_media_player_set_time(player, ms.coerceAtLeast(0))
        }
    }

    /** Whether libVLC can seek the current media. */
    override fun seekable(): Boolean = media != null && lib.libvlc_media_player_is_seekable(player) != 0

    override fun setVolume(percent: Int) {
        lib.libvlc_audio_set_volume(player, percent)
    }

    override fun latestPicture(): Image? = sink.latest()

    override fun stats(): VideoEngine.Stats? {
        val m = media ?: return null
        // A zero result means no stats were filled, reported as null.
        if (lib.libvlc_media_get_stats(m, statsBuffer) == 0) return null
        val s = MediaStats.read(statsBuffer)
        return VideoEngine.Stats(
                s.displayedPictures,
                s.decodedVideo,
                s.lostPictures,
                s.playedAudioBuffers,
                s.decodedAudio,
                s.describe(),
                s.readBytes
        )
    }

    /** Quality badges for the opened stream, from the tracks libVLC found. */
    override fun badges(): List<String> {
        return streamFacts()?.let { StreamBadges.of(it.video, it.audio) } ?: emptyList()
    }

    override fun streamFacts(): VideoEngine.StreamFacts? {
        val m = media ?: return null
        val v = PointerByReference()
        val count = lib.libvlc_media_tracks_get(m, v)
        if (count <= 0) return null
        val tracks = v.value
        var video: StreamBadges.Video? = null
        var audio: StreamBadges.Audio? = null
        // Audio is matched against the track the player has selected, read once before the loop.
        val selectedAudio = lib.libvlc_audio_get_track(player)
        try {
            for (i in 0 until count) {
                // The array holds one pointer per track, so entry i sits at i times the pointer
                // size: index 3 is at byte 24 on a 64-bit JVM.
                val t = tracks.getPointer(i.toLong() * Native.POINTER_SIZE)
                // These offsets follow libVLC's native track struct; if that layout changes, every
                // read here breaks.
                val codec = t.getInt(0)
                val type = t.getInt(12)
                // Tracks without a type-specific description are skipped.
                val desc = t.getPointer(24) ?: continue
                val name = lib.libvlc_media_get_codec_description(type, codec)
                when {
                    // Only the first video track is used for badges and aspect.
                    type == LibVlc.TRACK_VIDEO && video == null -> {
                        // libvlc_video_track_t layout.
                        val height = desc.getInt(0)
                        val width = desc.getInt(4)
                        val sarNum = desc.getInt(8)
                        val sarDen = desc.getInt(12)
                        video = StreamBadges.Video(
                            height,
                            name,
                            desc.getInt(16),
                            desc.getInt(20)
                        )
                        // Display aspect, corrected by the sample aspect ratio.
                        if (width > 0 && height > 0) {
                            val sar = if (sarNum > 0 && sarDen > 0) sarNum.toFloat() / sarDen else 1f
                            // Example: 720×576 with a 16:15 sample ratio gives 720 × 1.0667 / 576
                            // ≈ 1.333.
                            sink.aspect = width * sar / height
                        }
                    }
                    // Only the selected audio track.
                    type == LibVlc.TRACK_AUDIO && t.getInt(8) == selectedAudio && audio == null ->
                        audio = StreamBadges.Audio(desc.getInt(0), name)
                }
            }
        } finally {
            // Release with the same count libVLC returned, even when reading a track throws, so
            // the track array never leaks.
            lib.libvlc_media_tracks_release(tracks!!, count)
        }
        return VideoEngine.StreamFacts(video, audio)
    }

    /** Audio tracks of the current media, and the selected one. */
    override fun audioTracks(): Pair<List<VideoEngine.Track>, Int> {
        // Entries with negative ids are left out of the list.
        val all = Vlc.tracks(lib.libvlc_audio_get_track_description(player)).filter { it.id >= 0 }.map { VideoEngine.Track(it.id, it.name) }
        return all to lib.libvlc_audio_get_track(player)
    }

    override fun subtitleTracks(): Pair<List<VideoEngine.Track>, Int> {
        // Entries with negative ids are left out here too.
        val all = Vlc.tracks(lib.libvlc_video_get_spu_description(player)).filter { it.id >= 0 }.map { VideoEngine.Track(it.id, it.name) }
        return all to lib.libvlc_video_get_spu(player)
    }

    override fun setAudioTrack(id: Int) {
        lib.libvlc_audio_set_track(player, id)
    }

    override fun setSubtitleTrack(id: Int) {
        lib.libvlc_video_set_spu(player, id)
    }

    /** Side-loads a subtitle file and sets the caption delay to [delayMs]. */
    override fun loadSubtitles(
            file: File,
            delayMs: Long
    ) {
        val uri = file.toPath().toUri().toString()
        // slave type 0: subtitle
        val ret = lib.libvlc_media_player_add_slave(player, 0, uri, true)
        if (ret != 0) error("libVLC wouldn't take the subtitles: ${lib.libvlc_errmsg()}")
        // Milliseconds to libVLC's microseconds: 200 ms becomes 200 000.
        lib.libvlc_video_set_spu_delay(player, delayMs * 1000)
    }

    /**
     * Moves the caption timing by [byMs] and returns the new total. libVLC only
     * sets an absolute delay, so the running total is read first.
     */
    override fun nudgeSubtitles(byMs: Long): Long {
        // libVLC keeps the delay in microseconds. Example: 1 500 000 µs is 1500 ms, nudged by 250
        // to 1750 and stored as 1 750 000. Integer division drops any sub-millisecond part.
        val now = lib.libvlc_video_get_spu_delay(player) / 1000 + byMs
        lib.libvlc_video_set_spu_delay(player, now * 1000)
        return now
    }

    /** Turns the video track off; for tests. */
    override fun freezePictureForTest() {
        lib.libvlc_video_set_track(player, -1)
    }

    @Composable
    override fun Picture(
            modifier: Modifier,
            mode: PictureMode?
    ) {
        val draw: DrawScope.() -> Unit =
                remember(this, mode) {
                    {
                        // Black behind everything, so uncovered parts of the canvas stay black.
                        drawRect(Color.Black)
                        sink.frames.longValue // read so each new frame redraws
                        val image = sink.latest()
                        if (image != null) {
                            // The stream's own shape, or the image's when unknown.
                            val own = sink.aspect?.takeIf { it > 0f }
                                    ?: (image.width.toFloat() / image.height)
                            // Framing presets override the source shape.
                            val aspect = when (mode) {
                                PictureMode.Wide -> 16f / 9f
                                PictureMode.Square -> 4f / 3f
                                else -> own
                            }
                            // Which dimension touches the edges — fit or cover.
                            val (w, h) = when (mode) {
                                // Fill stretches to the canvas and ignores the aspect.
                                PictureMode.Fill -> size.width to size.height
                                PictureMode.Zoom ->
                                    maxOf(size.width, size.height * aspect).let { it to it / aspect }
                                else ->
                                    minOf(size.width, size.height * aspect).let { it to it / aspect }
                            }
                            // Centring, which goes negative when the image overflows in Zoom.
                            val left = (size.width - w) / 2f
                            val top = (size.height - h) / 2f
                            drawContext.canvas.nativeCanvas.drawImageRect(
                                    image,
                                    Rect.makeWH(
                                            image.width.toFloat(),
                                            image.height.toFloat()
                                    ),
                                    Rect.makeXYWH(left, top, w, h),
                                    FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE),
                                    null,
                                    true
                            )
                        }
                    }
                }
        // Each frame the decoder's count reaches the state the drawing reads, in the thread that draws.
        LaunchedEffect(this) { while (true) withFrameNanos { sink.frames.longValue = sink.version.get() } }
        // Clipping keeps Zoom's overflow inside the canvas.
        Canvas(modifier.clipToBounds(), onDraw = draw)
    }

    /** Releases the player entirely. */
    override fun release() {
        stop()
        lib.libvlc_media_player_release(player)
        // The sink goes last, after the player that calls into it is gone.
        sink.release()
    }
}

package tv.lorvizo.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File
import org.jetbrains.skia.Image
import tv.lorvizo.player.StreamBadges
import tv.lorvizo.source.StreamRequest

/** What plays a stream: the app's sessions drive it, and the desktop's libVLC player is one. */
interface VideoEngine {
    /** Frames handed over by the decoder, and frames drawn. */
    val delivered: Long
    val drawn: Long

    /** What went wrong with the open stream ("stream ended", "player error: …"), or null. */
    val problem: String?

    /** Starts playing [request] with [bufferMs] of read-ahead, [startAtS] seconds in. */
    fun open(request: StreamRequest, bufferMs: Int, options: Options = Options(), startAtS: Long = 0L)
    fun stop()
    fun setPaused(paused: Boolean)
    fun playing(): Boolean
    fun position(): Long
    fun length(): Long
    fun seek(ms: Long, knownLength: Long)
    fun seekable(): Boolean
    fun setVolume(percent: Int)
    fun latestPicture(): Image?
    fun stats(): Stats?
    fun badges(): List<String>
    fun streamFacts(): StreamFacts?
    fun audioTracks(): Pair<List<Track>, Int>
    fun subtitleTracks(): Pair<List<Track>, Int>
    fun setAudioTrack(id: Int)
    fun setSubtitleTrack(id: Int)
    fun loadSubtitles(file: File, delayMs: Long)
    fun nudgeSubtitles(byMs: Long): Long
    fun freezePictureForTest()

    @Composable
    fun Picture(modifier: Modifier, mode: PictureMode?)
    fun release()

    /** How a stream is opened: preferred languages and the look of captions. */
    data class Options(
        val audioLanguage: String = "",
        val subtitleLanguage: String = "",
        val autoCaptions: Boolean = false,
        val captionScale: Int = 100,
        val captionBox: Boolean = false,
    )

    /** The decoder's counters; [description] is a one-phrase summary of them. */
    data class Stats(
        val displayedPictures: Int,
        val decodedVideo: Int,
        val lostPictures: Int,
        val playedAudioBuffers: Int,
        val decodedAudio: Int,
        val description: String,
        val readBytes: Int,
    )

    /** The video and audio the stream turned out to carry. */
    data class StreamFacts(val video: StreamBadges.Video?, val audio: StreamBadges.Audio?)

    data class Track(val id: Int, val name: String)
}

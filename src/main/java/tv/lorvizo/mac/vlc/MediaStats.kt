package tv.lorvizo.mac.vlc

import com.sun.jna.Pointer

/**
 * The read, decode and display counters libVLC keeps for a media. They tell a stream that
 * produced no data at all from one that displayed frames and then stopped.
 */
data class MediaStats(
    val readBytes: Int,
    val demuxCorrupted: Int,
    val demuxDiscontinuity: Int,
    val decodedVideo: Int,
    val decodedAudio: Int,
    val displayedPictures: Int,
    val lostPictures: Int,
    val playedAudioBuffers: Int,
    val lostAudioBuffers: Int,
) {
    /** A one-phrase summary of how much played. */
    fun describe(): String =
        "(shown $displayedPictures, decoded $decodedVideo, lost $lostPictures, audio " +
            "$playedAudioBuffers, corrupted $demuxCorrupted, discontinuities " +
            "$demuxDiscontinuity, read $readBytes B)"

    companion object {
        /** Size of the native stats struct, in bytes. */
        const val SIZE = 60

        /**
         * Reads the counters from fixed byte offsets, so the block must hold at least 48 bytes, as
         * one of [SIZE] does. The 12 bytes after readBytes are not read.
         */
        fun read(p: Pointer) = MediaStats(
            readBytes = p.getInt(0L),
            demuxCorrupted = p.getInt(16L),
            demuxDiscontinuity = p.getInt(20L),
            decodedVideo = p.getInt(24L),
            decodedAudio = p.getInt(28L),
            displayedPictures = p.getInt(32L),
            lostPictures = p.getInt(36L),
            playedAudioBuffers = p.getInt(40L),
            lostAudioBuffers = p.getInt(44L),
        )
    }
}

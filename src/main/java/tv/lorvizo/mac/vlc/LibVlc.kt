package tv.lorvizo.mac.vlc

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference

/** Every libvlc symbol we reach, in one place. */
interface LibVlc : Library {
    /**
     * event points to the libvlc event that fired; userData is what was given to
     * libvlc_event_attach.
     */
    fun interface EventCallback : Callback {
        fun invoke(event: Pointer, userData: Pointer?)
    }

    fun interface UnlockCallback : Callback {
        fun invoke(opaque: Pointer?, picture: Pointer?, planes: Pointer?)
    }

    fun interface DisplayCallback : Callback {
        fun invoke(opaque: Pointer?, picture: Pointer?)
    }

    /** Receives libvlc's message log; format and args are the message itself, still in
     *  printf shape. */
    fun interface LogCallback : Callback {
        /**
         * args is a C va_list for format.
         */
        fun invoke(
            data: Pointer?, level: Int, ctx: Pointer?, format: Pointer?, args: Pointer?
        )
    }

    /**
     * width and height point to the source size; pitches and lines are per-plane arrays to fill.
     * Returning 0 fails video setup.
     */
    fun interface FormatCallback : Callback {
        /** Returns the number of picture buffers. */
        fun invoke(
            opaque: Pointer?,
            chroma: Pointer,
            width: Pointer,
            height: Pointer,
            pitches: Pointer,
            lines: Pointer
        ): Int
    }

    fun interface CleanupCallback : Callback {
        fun invoke(opaque: Pointer?)
    }

    /**
     * planes is the array of plane addresses to fill; the return value is the picture id later
     * passed to unlock and display.
     */
    fun interface LockCallback : Callback {
        fun invoke(opaque: Pointer?, planes: Pointer): Pointer?
    }

    fun libvlc_new(argc: Int, argv: Array<String>): Pointer?
    fun libvlc_release(instance: Pointer)
    fun libvlc_get_version(): String

    /** Null when nothing has failed. */
    fun libvlc_errmsg(): String?
    fun libvlc_media_new_location(instance: Pointer, mrl: String): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_release(media: Pointer)
    fun libvlc_media_get_stats(media: Pointer, stats: Pointer): Int
    /**
     * Returns the track count; release the array with that same count.
     */
    fun libvlc_media_tracks_get(media: Pointer, tracks: PointerByReference): Int
    fun libvlc_media_tracks_release(tracks: Pointer, count: Int)

    /** A readable name for a track's codec. */
    fun libvlc_media_get_codec_description(type: Int, codec: Int): String?

    fun libvlc_media_player_new(instance: Pointer): Pointer?
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_set_media(player: Pointer, media: Pointer?)
    fun libvlc_media_player_play(player: Pointer): Int
    fun libvlc_media_player_stop(player: Pointer)
    fun libvlc_media_player_set_pause(player: Pointer, pause: Int)
    fun libvlc_media_player_is_playing(player: Pointer): Int
    /**
     * Time and length are in milliseconds.
     */
    fun libvlc_media_player_get_time(player: Pointer): Long
    fun libvlc_media_player_set_time(player: Pointer, time: Long)
    fun libvlc_media_player_get_length(player: Pointer): Long
    fun libvlc_media_player_is_seekable(player: Pointer): Int
    /**
     * position runs from 0 to 1 across the media.
     */
    fun libvlc_media_player_set_position(player: Pointer, position: Float)
    fun libvlc_media_player_event_manager(player: Pointer): Pointer
    /**
     * JNA callbacks must stay strongly referenced while attached, or native code may call into a
     * collected object.
     */
    fun libvlc_event_attach(
        events: Pointer, type: Int, callback: EventCallback, userData: Pointer?
    ): Int

    /**
     * Needs the same callback instance and userData that were attached.
     */
    fun libvlc_event_detach(
        events: Pointer, type: Int, callback: EventCallback, userData: Pointer?
    )

    /**
     * Returns 0 on success, -1 on failure.
     */
    fun libvlc_audio_set_volume(player: Pointer, volume: Int): Int

    /** Null when the stream has no audio, or the decoder hasn't reported yet. */
    fun libvlc_audio_get_track_description(player: Pointer): Pointer?

    /** -1 while no audio track is selected. */
    fun libvlc_audio_get_track(player: Pointer): Int

    /** Takes a track id as listed by the track description. */
    fun libvlc_audio_set_track(player: Pointer, id: Int): Int

    fun libvlc_video_get_spu_description(player: Pointer): Pointer?

    /** -1 while off. */
    fun libvlc_video_get_spu(player: Pointer): Int

    /**
     * An id of -1 turns subtitles off.
     */
    fun libvlc_video_set_spu(player: Pointer, id: Int): Int
    /**
     * Frees lists from the audio track and subtitle description calls.
     */
    fun libvlc_track_description_list_release(list: Pointer)

    fun libvlc_video_set_track(player: Pointer, id: Int): Int

    /** Adds a subtitle or audio file from a URI; [select] makes it the active track. */
    fun libvlc_media_player_add_slave(
        player: Pointer, type: Int, uri: String, select: Boolean
    ): Int

    /** Shifts subtitles by [delay] microseconds; positive shows a cue later, negative earlier. */
    fun libvlc_video_set_spu_delay(player: Pointer, delay: Long): Int

    fun libvlc_video_get_spu_delay(player: Pointer): Long

    /**
     * The callbacks must stay strongly referenced for as long as this player can decode.
     */
    fun libvlc_video_set_callbacks(
        player: Pointer,
        lock: LockCallback,
        unlock: UnlockCallback?,
        display: DisplayCallback?,
        opaque: Pointer?
    )

    fun libvlc_video_set_format_callbacks(
        player: Pointer,
        setup: FormatCallback,
        cleanup: CleanupCallback?
    )

    fun libvlc_log_set(instance: Pointer, callback: LogCallback, data: Pointer?)

    /** Where a message came from: the emitting module's name, its header, and the object id. */
    fun libvlc_log_get_object(
        ctx: Pointer?,
        name: PointerByReference,
        header: PointerByReference,
        id: LongByReference
    )

    companion object {
        /** libvlc media player event types. */
        const val EVENT_PLAYING = 260
        const val EVENT_END_REACHED = 265
        const val EVENT_ERROR = 266

        /** libvlc_track_type_t */
        const val TRACK_AUDIO = 0
        const val TRACK_VIDEO = 1
    }
}

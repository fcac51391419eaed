package tv.lorvizo.mac.vlc

import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

object Vlc {
    /**
     * Where libVLC lives: an explicit override via `LORVIZO_VLC`, else `<Resources>/vlc` in the
     * app when it holds `lib/libvlc.dylib` (see `bundleVlc`), else an installed VLC app.
     */
    val home: File = System.getenv("LORVIZO_VLC")?.let { File(it) }
        ?: System.getProperty("compose.application.resources.dir")?.let { File(it, "vlc") }
            ?.takeIf { File(it, "lib/libvlc.dylib").isFile }
        ?: File("/Applications/VLC.app/Contents/MacOS") // fallback: an installed VLC app

    /**
     * libVLC's network and live cache, in milliseconds, applied when the instance is created so
     * it holds for every stream.
     */
    const val DEFAULT_BUFFER_MS = 3000

    /**
     * Loaded on first use. It throws there if libvlc.dylib isn't under [home].
     */
    val lib: LibVlc by lazy { load() }

    /**
     * Created once. It throws with libVLC's error message if libvlc_new returns null.
     */
    val instance: Pointer by lazy {
        val args = buildList {
            add(if (System.getenv("LORVIZO_VLC_VERBOSE") != null) "--verbose=2" else "--quiet")
            add("--http-reconnect")            // re-open a dropped HTTP stream
            add("--no-video-title-show")       // no stream name flashed over the picture
            // Read-ahead for both on-demand and live streams; see [DEFAULT_BUFFER_MS].
            add("--network-caching=$DEFAULT_BUFFER_MS")
            add("--live-caching=$DEFAULT_BUFFER_MS")
            // LORVIZO_SILENT selects the dummy audio output.
            if (System.getenv("LORVIZO_SILENT") != null) add("--aout=dummy")
        }
        (lib.libvlc_new(args.size, args.toTypedArray())
            ?: error("libVLC wouldn't start: ${lib.libvlc_errmsg()}"))
            .also { inst ->
                // Collect libVLC's error messages for [recentErrors]; skipped when verbose
                // output is on.
                if (System.getenv("LORVIZO_VLC_VERBOSE") == null) {
                    // libVLC calls the log callback from its own threads; JNA attaches them as
                    // daemon threads named "libvlc-log" and keeps them attached between calls.
                    runCatching {
                        // The thread initializer is set before the callback is registered, so even
                        // the first message arrives on a named daemon thread. runCatching lets the
                        // instance start even if logging can't be set up.
                        Native.setCallbackThreadInitializer(
                            onLog,
                            CallbackThreadInitializer(true, false, "libvlc-log"),
                        )
                        lib.libvlc_log_set(inst, onLog, null)
                    }
                }
            }
    }

    /** libVLC's error-level messages with the time they arrived, oldest first, at most 200. */
    private val errors = ArrayDeque<Pair<Long, String>>()

    /**
     * The last three error messages since [sinceMs], leaving out [ROUTINE_NOISE], joined as
     * `": a / b / c"`, or an empty string when there are none.
     */
    fun recentErrors(sinceMs: Long): String {
        // Only the snapshot is taken under the lock, so the log callback waits as little as
        // possible.
        val recent = synchronized(errors) {
            errors.filter { it.first >= sinceMs }.map { it.second }
        }
        val lines = recent
            .filter { line -> ROUTINE_NOISE.none { line.contains(it) } }
            .takeLast(3)
        // For kept lines a, b, c, d, this returns ": b / c / d".
        return if (lines.isEmpty()) "" else ": " + lines.joinToString(" / ")
    }

    /**
     * Kept in a field of the object so the callback stays reachable while libVLC holds it.
     */
    private val onLog = LibVlc.LogCallback { _, level, ctx, format, args ->
        if (level >= LOG_ERROR && format != null) runCatching {
            // vsnprintf writes at most 1023 characters plus the terminator, so longer messages are
            // cut off.
            val buffer = Memory(1024)
            LibC.vsnprintf(buffer, 1024, format, args)
            // The message's module/object name, e.g. "ts demux".
            val obj = PointerByReference()
            lib.libvlc_log_get_object(ctx, obj, PointerByReference(), LongByReference())
            // If libVLC names no object, the tag is "core".
            val tag = obj.value?.getString(0) ?: "core"
            val line = "libvlc $tag: ${buffer.getString(0).trim()}"
            synchronized(errors) {
                errors.addLast(System.currentTimeMillis() to line)
                // Drops the oldest entries so memory stays bounded at 200 lines.
                while (errors.size > 200) errors.removeFirst()
            }
        }
    }

    // The log callback's loglevel parameter for error-level messages.
    private const val LOG_ERROR = 4

    /** Parts of error messages that [recentErrors] leaves out. */
    private val ROUTINE_NOISE = listOf(
        "not implemented",
        "sample frequency",
        "failed to create audio output",
        "aout_get_native_sample_rate",
    )

    /** The libvlccore handle, or null if it couldn't be loaded. */
    val core: LibVlcCore? by lazy {
        // Touching lib runs load(), which adds libDir to the search path for vlccore.
        lib // load libvlc first so vlccore's search path is registered
        runCatching { Native.load("vlccore", LibVlcCore::class.java) }.getOrNull()
    }

    val version: String get() = lib.libvlc_get_version()

    // --- native loading ---------------------------------------------------------------------

    private fun load(): LibVlc {
        val libDir = File(home, "lib")
        check(File(libDir, "libvlc.dylib").isFile) {
            "libVLC isn't in $libDir. Build the app with its own (bundleVlc), install VLC 3 in " +
                "Applications, or set LORVIZO_VLC."
        }
        // libVLC finds its plugins through VLC_PLUGIN_PATH; set it before the library loads.
        LibC.setenv("VLC_PLUGIN_PATH", File(home, "plugins").path, 1)
        // Let JNA find both libraries in libDir.
        NativeLibrary.addSearchPath("vlccore", libDir.path)
        NativeLibrary.addSearchPath("vlc", libDir.path)
        // Load vlccore from libDir before libvlc, which depends on it.
        NativeLibrary.getInstance("vlccore")
        // This relies on the setenv call and the search paths above having run first.
        return Native.load("vlc", LibVlc::class.java)
    }

    /**
     * Reads a libVLC track description list and releases it. Each entry holds the track id, a
     * pointer to its name, then a pointer to the next entry.
     */
    fun tracks(list: Pointer?): List<Track> {
        if (list == null) return emptyList()
        val out = mutableListOf<Track>()
        var p: Pointer? = list
        while (p != null) {
            // With 8-byte pointers the id is at offset 0, the name pointer at 8 and the next
            // pointer at 16. A null name becomes "".
            out += Track(p.getInt(0), p.getPointer(Native.POINTER_SIZE.toLong())?.getString(0) ?: "")
            p = p.getPointer(2L * Native.POINTER_SIZE) // next
        }
        // Released only after every entry is copied out, since the names point into the list.
        lib.libvlc_track_description_list_release(list)
        return out
    }

    /** A track libVLC reports: its id and descriptive name. */
    data class Track(val id: Int, val name: String)

    /** libc's `setenv` and `vsnprintf`. */
    private interface LibC : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int

        /** Formats a log message from its format string and raw `va_list` into [buf]. */
        fun vsnprintf(buf: Pointer, size: Long, format: Pointer, args: Pointer?): Int

        /**
         * libc is loaded the first time LibC is used.
         */
        companion object : LibC by Native.load("c", LibC::class.java)
    }
}

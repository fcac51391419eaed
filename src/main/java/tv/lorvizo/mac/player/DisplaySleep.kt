/*
 * Holds or releases an IOKit display-sleep assertion to match whether playback is running, logging
 * each change. The native libraries and the two CFString arguments load lazily on first use. A
 * failed load leaves them null, and hold then logs and returns without an assertion. The held id
 * is the only mutable state, and hold is synchronized so concurrent callers see it consistently.
 */
package tv.lorvizo.mac.player

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import tv.lorvizo.screens.data.EventLog

/**
 * Keeps the display awake while something is playing, with an IOKit power assertion.
 * Best-effort: any failure is a logged, harmless no-op.
 */
object DisplaySleep {
    private val io: IOKit? by lazy {
        runCatching { Native.load("IOKit", IOKit::class.java) }.getOrNull()
    }

    private val cf: CoreFoundation? by lazy {
        runCatching { Native.load("CoreFoundation", CoreFoundation::class.java) }.getOrNull()
    }

    private val type: Pointer? by lazy {
        cf?.CFStringCreateWithCString(null, "PreventUserIdleDisplaySleep", UTF8)
    }

    private val reason: Pointer? by lazy {
        cf?.CFStringCreateWithCString(null, "LorviZo is playing", UTF8)
    }

    // The id of the assertion we hold, or null while the display may sleep.
    private var held: Int? = null

    // kCFStringEncodingUTF8
    private const val UTF8 = 0x08000100
    private const val LEVEL_ON = 255

    @Synchronized
    fun hold(playing: Boolean, log: EventLog) {
        // Repeated calls with an unchanged state return here, so a second true call creates no
        // second assertion and a second false call logs nothing.
        if (playing == (held != null)) return
        if (!playing) {
            // Clears held even when no release is attempted, so the next playing call tries
            // afresh.
            held?.let { io?.IOPMAssertionRelease(it) }
            held = null
            log.add("display: may sleep (nothing playing)")
            return
        }
        // Copies the lazy properties into locals so the null checks below smart-cast them to
        // non-null.
        val io = io
        val type = type
        val reason = reason
        if (io == null || type == null || reason == null) {
            log.add("display: couldn't keep it awake (IOKit not loaded)")
            return
        }
        val id = IntByReference()
        val result = io.IOPMAssertionCreateWithName(type, LEVEL_ON, reason, id)
        // Zero means success, and only then is the id kept for a later release.
        if (result == 0) {
            held = id.value
            log.add("display: kept awake while playing")
        } else {
            log.add("display: couldn't keep it awake (IOKit $result)")
        }
    }

    private interface CoreFoundation : Library {
        fun CFStringCreateWithCString(alloc: Pointer?, text: String, encoding: Int): Pointer?
    }

    private interface IOKit : Library {
        fun IOPMAssertionCreateWithName(
            type: Pointer, level: Int, name: Pointer, id: IntByReference
        ): Int

        fun IOPMAssertionRelease(id: Int): Int
    }
}

package tv.lorvizo.mac

import tv.lorvizo.time.DeviceTime
import tv.lorvizo.words.getLocale
import tv.lorvizo.words.w

/**
 * The Mac's own 24-hour clock setting, read from the global Apple defaults with
 * `defaults read -g AppleICUForce24HourTime`: "1" means 24-hour, "0" means 12-hour.
 * Any other output or a failure leaves the choice to the current locale.
 */
object MacClockSetting {
    /**
     * Lazy, so the command runs at most once per process and the answer is cached.
     */
    private val forced: Boolean? by lazy {
        try {
            val p = ProcessBuilder("defaults", "read", "-g", "AppleICUForce24HourTime")
                .redirectErrorStream(true).start()
            // Error text is merged into this output, so it matches neither "1" nor "0" and falls
            // back to the locale.
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor()
            when (out) { "1" -> true; "0" -> false; else -> null }
        } catch (t: Throwable) { null }
    }

    /**
     * Only the locale fallback is checked again on every call.
     */
    fun use24h(): Boolean = forced
        ?: DeviceTime.localeUses24h(getLocale(w))
}

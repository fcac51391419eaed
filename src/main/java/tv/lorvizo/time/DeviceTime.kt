package tv.lorvizo.time

import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/** How this device shows the time of day. */
object DeviceTime {
    /** Whether clocks read 24-hour; each platform sets its own clock setting here. */
    var use24h: () -> Boolean = { localeUses24h(Locale.getDefault()) }

    /** Whether [locale]'s short time of day is 24-hour ("HH:mm") rather than 12-hour ("h:mm a"). */
    fun localeUses24h(locale: Locale): Boolean {
        val pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale)
        // Quoted text ('h' in some languages' patterns) is not a field.
        val fields = pattern.replace(Regex("'[^']*'"), "")
        return 'H' in fields || 'k' in fields
    }
}

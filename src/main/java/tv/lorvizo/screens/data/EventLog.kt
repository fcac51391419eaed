package tv.lorvizo.screens.data

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The app's event log: lines kept in memory and appended to `events.log` in [dir], the Logs
 * folder (by default the one in the app's own data folder).
 */
class EventLog(dir: File = File(Local.defaultDir(), "Logs")) {
    val file: File = File(dir.apply { mkdirs() }, "events.log")
    private val lines = ArrayDeque<String>()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun add(line: String) {
        val stamped = "${LocalDateTime.now().format(stamp)} $line"
        synchronized(lines) {
            lines.addLast(stamped)
            if (lines.size > KEPT) lines.removeFirst()
            file.appendText(stamped + "\n")
        }
    }

    /** The last [n] lines, newest first. */
    fun latest(n: Int): List<String> = synchronized(lines) { lines.takeLast(n).asReversed().toList() }

    private companion object {
        const val KEPT = 2000
    }
}

package tv.lorvizo.player

/**
 * Playback incidents are reported as one line: "<channel>: what happened", with any facts
 * as "(HTTP 403)" or key=value words, e.g. "Demo Refused: refused by the provider (HTTP 401), libvlc=...".
 */
object Incidents {
    /** The facts a summary carries, for a report: "channel", "http" and every key=value. */
    fun facts(summary: String): Map<String, String> = buildMap {
        if (':' in summary) put("channel", summary.substringBefore(':').trim())
        Regex("""\b([A-Za-z][\w.-]*)=([^\s,;)]+)""").findAll(summary).forEach { put(it.groupValues[1].lowercase(), it.groupValues[2]) }
        Regex("""\bHTTP (\d{3})\b""").find(summary)?.let { put("http", it.groupValues[1]) }
    }
}

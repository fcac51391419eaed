/*
 * Parses an XMLTV stream with a StAX reader, one event at a time, without building a document.
 * Each channel element maps its guide id to our channel ids, matched by guide id and, when asked,
 * by folded display names. Each programme element inside the time window is then copied once for
 * every matching channel of ours. Results go to onPart in batches. A programme whose channel
 * element hasn't been read yet is matched by guide id alone.
 */
package tv.lorvizo.source

import java.io.InputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants.END_ELEMENT
import javax.xml.stream.XMLStreamConstants.START_ELEMENT

/** Reads an XMLTV guide as it arrives, for the channels asked about. */
internal object Xmltv {
    /**
     * Fourteen digits, a space, then an offset such as +0100.
     */
    private val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
    /**
     * Batch size at which gathered programmes are handed on.
     */
    private const val PART = 2000

    /** A name as guides and lists write it differently: lower case, letters and digits only. */
    fun folded(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    /**
     * The programmes between [from] and [to] (epoch s) of [channels], matched by guide id, or
     * also by name when [byName]; handed to [onPart] a part at a time.
     */
    fun read(input: InputStream, channels: List<GuideChannel>, byName: Boolean, from: Long, to: Long,
             onPart: (List<SourceProgramme>) -> Unit) {
        // Several of our channels may share one guide id, so each id maps to a list.
        val byId = channels.filter { !it.epgId.isNullOrEmpty() }.groupBy({ it.epgId!! }, { it.id })
        val named = if (byName) channels.groupBy({ folded(it.name) }, { it.id }) else emptyMap()
        val targets = HashMap<String, List<String>>()   // guide channel id -> our channel ids
        val part = ArrayList<SourceProgramme>()
        val r = XMLInputFactory.newFactory().apply {
            // DTD support is off, so DOCTYPE declarations aren't processed.
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
        }.createXMLStreamReader(input)
        var channel: String? = null; var names = mutableListOf<String>()
        var prog: Triple<String, Long, Long>? = null; var title = ""; var desc = ""
        while (r.hasNext()) {
            when (r.next()) {
                START_ELEMENT -> when (r.localName) {
                    "channel" -> { channel = r.getAttributeValue(null, "id"); names = mutableListOf() }
                    "display-name" -> if (channel != null) names += r.elementText
                    "programme" -> {
                        val start = stamp(r.getAttributeValue(null, "start")); val stop = stamp(r.getAttributeValue(null, "stop"))
                        // Programmes whose start or stop is missing or unreadable are skipped, as
                        // are those not overlapping from..to. A missing channel attribute becomes
                        // "".
                        prog = if (start != null && stop != null && stop > from && start < to)
                            Triple(r.getAttributeValue(null, "channel") ?: "", start, stop) else null
                        // Resetting these stops a programme without a title or desc from taking
                        // the previous programme's text.
                        title = ""; desc = ""
                    }
                    "title" -> if (prog != null) title = r.elementText
                    "desc" -> if (prog != null) desc = r.elementText
                }
                END_ELEMENT -> when (r.localName) {
                    "channel" -> channel?.let { id ->
                        val ours = byId[id].orEmpty() + names.flatMap { named[folded(it)].orEmpty() }
                        // Only guide channels matching at least one of ours are kept, without
                        // repeats.
                        if (ours.isNotEmpty()) targets[id] = ours.distinct()
                        channel = null
                    }
                    "programme" -> prog?.let { (id, start, stop) ->
                        for (ours in targets[id] ?: byId[id].orEmpty()) part += SourceProgramme(ours, start, stop, title, desc)
                        // A copy is handed on because the list is cleared and reused.
                        if (part.size >= PART) { onPart(part.toList()); part.clear() }
                        prog = null
                    }
                }
            }
        }
        r.close()
        // The last partial batch is handed on as is, since the list isn't used again.
        if (part.isNotEmpty()) onPart(part)
    }

    private fun stamp(text: String?): Long? = text?.trim()?.let {
        // A stamp with no space has "+0000" added, so it is read as UTC. Any parse failure gives
        // null.
        runCatching { OffsetDateTime.parse(if (' ' in it) it else "$it +0000", time).toEpochSecond() }.getOrNull()
    }
}

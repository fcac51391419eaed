package tv.lorvizo.lineup

import tv.lorvizo.source.SourceChannel

/**
 * A playlist's channels as Live TV lists them: the copies of one channel ("Demo Nine", "Demo Nine HD",
 * "Demo Nine FHD") show as one row, the first of them in the playlist's order.
 */
class ChannelLineup(val channels: List<SourceChannel>) {
    /** The copies of one channel, the best picture first. */
    class Copies(val channels: List<SourceChannel>) {
        val count: Int get() = channels.size
    }

    /** Finds a channel's copies. */
    class CopyIndex(private val byChannel: Map<String, Copies>) {
        /** [id]'s copies, itself among them; null when it has none. */
        fun of(id: String): Copies? = byChannel[id]
    }

    val byId: Map<String, SourceChannel> = channels.associateBy { it.id }
    val copies: CopyIndex
    /** The rows: each channel without copies, and the first of each channel's copies. */
    val visible: List<SourceChannel>
    val shown: Set<String>

    init {
        val sets = channels.groupBy { base(it.name) }.values.filter { it.size > 1 }
        copies = CopyIndex(sets.flatMap { set ->
            val c = Copies(set.sortedByDescending { rank(quality(it.name)) })
            set.map { it.id to c }
        }.toMap())
        val firsts = sets.map { it.first().id }.toSet()
        visible = channels.filter { copies.of(it.id) == null || it.id in firsts }
        shown = visible.map { it.id }.toSet()
    }

    companion object {
        private val QUALITY = Regex("""\s+(UHD|4K|FHD|HD|SD)$""", RegexOption.IGNORE_CASE)

        /** The quality a channel's name ends with ("HD"), if it says one. */
        fun quality(name: String): String? = QUALITY.find(name.trim())?.groupValues?.get(1)?.uppercase()

        /** A channel's name without its quality, which its copies share. */
        fun base(name: String): String = name.trim().replace(QUALITY, "").lowercase()

        private fun rank(quality: String?) = when (quality) { "UHD", "4K" -> 4; "FHD" -> 3; "HD" -> 2; "SD" -> 0; else -> 1 }
    }
}

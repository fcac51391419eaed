package tv.lorvizo.match

/**
 * The names two providers give one film, show or channel, brought to one form: "EN - The Godfather (1972) 4K"
 * and "Godfather" are both "godfather"; "UK: BBC One FHD" is "bbcone" in "uk".
 */
object SameNames {
    /** A title's comparable form: lower-case letters and digits only, and the year it names, if any. */
    data class Title(val title: String, val year: Int?)

    /** A channel's comparable form: what kind of row it is, its name, and the country its prefix names. */
    data class Channel(val kind: RowKind, val name: String, val country: String?)

    // "EN - ", "|NL| ", "[UK] ", "DE: ", "4K-", "VOD | " before the name
    private val prefix = Regex("""^\s*(?:[|\[(]\s*([A-Za-z0-9]{2,4})\s*[|\])]|([A-Z]{2,3}|4K|VOD)\s*[:|]|([A-Z]{2,3}|4K)\s*-)\s*""")
    private val year = Regex("""[(\[]\s*(19\d\d|20[0-3]\d)\s*[)\]]|\s[-–]?\s*(19\d\d|20[0-3]\d)\s*$""")
    private val tags = Regex("""(?i)\b(?:hd|fhd|uhd|sd|4k|8k|hevc|h\.?26[45]|x26[45]|1080p|720p|2160p|hdr|multi[- ]?sub(?:s)?|vip|raw|backup|50fps|60fps)\b|ᴴᴰ|ᵁᴴᴰ""")
    private val gaps = Regex("""[^\p{L}\p{N}]+""")
    private val info = Regex("""^\s*[#=*★☆\-_~.|<>•]{3,}|[#=*★☆\-_~]{3,}\s*$""")
    private val event = Regex("""(?i)^\s*(?:ppv|event|live event)\b|\bevent\s*\d+\s*$""")
    private val allDay = Regex("""24\s*/\s*7""")
    private val countries = mapOf("gb" to "uk")

    fun title(text: String): Title {
        var s = text.replace(prefix, "")
        val y = year.find(s)?.let { m -> (m.groupValues[1].ifEmpty { m.groupValues[2] }).toInt() }
        s = s.replace(year, " ").replace(Regex("""[(\[][^)\]]*[)\]]"""), " ").replace(tags, " ")
        val words = SearchText.fold(s.replace("&", " and ")).split(' ').filter { it.isNotEmpty() }
        val kept = if (words.size > 1 && words[0] in setOf("the", "a", "an")) words.drop(1) else words
        return Title(kept.joinToString(""), y)
    }

    /** What to type into a provider's search to find [text]: the title's words up to any subtitle. */
    fun searchText(text: String): String {
        val s = text.replace(prefix, "").replace(year, " ").replace(Regex("""[(\[][^)\]]*[)\]]"""), " ").replace(tags, " ")
        return SearchText.fold(s.split(Regex(""":|\s[-–]\s""")).first()).ifEmpty { SearchText.fold(s) }
    }

    fun channel(name: String, group: String? = null): Channel {
        val kind = when {
            info.containsMatchIn(name) || gaps.replace(name, "").isEmpty() -> RowKind.Info
            allDay.containsMatchIn(name) -> RowKind.AllDay
            event.containsMatchIn(name) -> RowKind.Event
            else -> RowKind.Channel
        }
        val country = (country(name) ?: group?.let(::country))?.let { countries[it] ?: it }
        val s = name.replace(prefix, "").replace(Regex("""[(\[][^)\]]*[)\]]"""), " ").replace(tags, " ")
            .replace("+", " plus ").replace("&", " and ")
        return Channel(kind, SearchText.fold(s).replace(" ", ""), country)
    }

    private fun country(text: String): String? = prefix.find(text)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
        ?.lowercase()?.takeIf { it.length in 2..3 && it.all(Char::isLetter) && it != "vod" }
}

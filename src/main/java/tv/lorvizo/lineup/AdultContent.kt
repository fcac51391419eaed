package tv.lorvizo.lineup

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup

/** Which groups and channels of a line-up are adult: by their names and the provider's own mark. */
object AdultContent {
    /** The ids of the adult [groups] and [channels]. */
    data class Found(val groups: Set<String>, val channels: Set<String>)

    private val adult = Regex("""(?i)\badult|\bxxx\b|\b18\s*\+|\+\s*18\b|\bporn|\berotic""")

    /**
     * A group is adult when its title or the provider says so, or every one of its channels is; a channel when its
     * group is or its name says so. Ids in [notAdult] (the profile's "not adult" answers) are neither.
     */
    fun of(groups: List<SourceGroup>, channels: List<SourceChannel>, notAdult: Set<String>): Found {
        val named = groups.filter { it.adult || adult.containsMatchIn(it.title) }.map { it.id }.toSet() - notAdult
        val chans = channels.filter { (it.groupId in named || it.adult || adult.containsMatchIn(it.name)) && it.id !in notAdult }
            .map { it.id }.toSet()
        val full = channels.groupBy { it.groupId }.filter { (g, list) -> g != null && g !in notAdult && list.all { it.id in chans } }.keys
        return Found(named + full.filterNotNull(), chans)
    }
}

package tv.lorvizo.lineup

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup

/** The live groups as the group manager lists them. */
object ManageLineup {
    /** A group with [channels] shown channels in it; [locked] ones open only past the profile's limits. */
    data class Group(val id: String, val title: String, val shown: Boolean, val locked: Boolean, val channels: Int)

    /**
     * The provider's [groups] that hold channels, in its order: shown unless [groupMarks] hide them, locked when
     * adult while [adultAllowed] is off or when [hides] says the profile's limits hide them.
     */
    fun groups(
        groups: List<SourceGroup>, channels: List<SourceChannel>,
        groupMarks: Map<String, LineupSync.Marks>, channelMarks: Map<String, LineupSync.Marks>,
        adultAllowed: Boolean, hides: (String) -> Boolean,
    ): List<Group> {
        val inGroup = channels.groupBy { it.groupId }
        return groups.filter { !inGroup[it.id].isNullOrEmpty() }.map { g ->
            Group(
                g.id, g.title, groupMarks[g.id]?.hidden != true, (g.adult && !adultAllowed) || hides(g.id),
                inGroup.getValue(g.id).count { channelMarks[it.id]?.hidden != true },
            )
        }
    }
}

package tv.lorvizo.source

import kotlinx.serialization.Serializable

/** Film and series groups as this profile arranged them: renamed, hidden, locked, moved. */
object VodGroups {
    @Serializable
    data class Mark(val title: String? = null, val hidden: Boolean = false, val locked: Boolean = false, val position: Int? = null)

    /** A group as lists show it, with the provider's own title beside the one shown. */
    data class Group(val id: String, val title: String, val count: Int, val hidden: Boolean, val locked: Boolean, val providerTitle: String)

    /** [ids] in the profile's order: moved ones at their place, the rest as the provider lists them. */
    fun ordered(ids: List<String>, marks: Map<String, Mark>): List<String> =
        ids.withIndex().sortedBy { (i, id) -> marks[id]?.position ?: i }.map { it.value }

    /**
     * The rows a page shows: (id, the profile's name for it or null), in the profile's order,
     * without hidden groups, and without locked ones unless opened ([open]).
     */
    fun rows(ids: List<String>, marks: Map<String, Mark>, open: Set<String>): List<Pair<String, String?>> =
        ordered(ids, marks).filter { id -> marks[id].let { it == null || !it.hidden && (!it.locked || id in open) } }
            .map { it to marks[it]?.title }
}

package tv.lorvizo.settings

/** What to remember of where the viewer was. */
object LastPlace {
    /** How many searches are kept. */
    const val SEARCHES = 8

    /** [recent] searches with [query] put first: trimmed, once (whatever its case), at most [SEARCHES]. */
    fun searched(recent: List<String>, query: String): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return recent
        return (listOf(q) + recent.filterNot { it.trim().equals(q, ignoreCase = true) }).take(SEARCHES)
    }
}

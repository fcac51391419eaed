package tv.lorvizo.source

/** The order films and series load in: Home's rows first, so Home is usable before the rest lands. */
object VodLoad {
    /** Rows Home shows of each kind. */
    const val HOME_ROWS = 6

    /** The categories Home's rows show: the first [HOME_ROWS] films and series categories not skipped. */
    fun home(categories: List<VodCategory>, skips: Set<String>): List<VodCategory> =
        VodKind.entries.flatMap { kind -> categories.filter { it.kind == kind && it.id !in skips }.take(HOME_ROWS) }

    /** Every category: Home's first, then the others, and the skipped ones last. */
    fun order(categories: List<VodCategory>, skips: Set<String>): List<VodCategory> {
        val home = home(categories, skips)
        return home + categories.filter { it !in home }.sortedBy { it.id in skips }
    }
}

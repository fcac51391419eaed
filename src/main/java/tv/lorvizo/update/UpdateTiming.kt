package tv.lorvizo.update

/** When to look for updates, and how long "Later" holds an offer back. */
object UpdateTiming {
    /** How long "Later" puts off the build it was said to: a day. */
    const val LATER_MS = 86_400_000L

    /** Whether a check is due at [now], the last one being at [last] (0: never), one per [every] ms. A clock set back makes it due. */
    fun due(now: Long, last: Long, every: Long): Boolean = now - last >= every || now < last

    /** Whether [build] is held back at [now]: "Later" was said to that build, at [laterAt], less than [LATER_MS] ago. A newer build is offered at once. */
    fun heldByLater(build: Int, now: Long, laterBuild: Int?, laterAt: Long): Boolean =
        laterBuild == build && now - laterAt in 0 until LATER_MS
}

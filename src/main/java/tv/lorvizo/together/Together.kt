package tv.lorvizo.together

import tv.lorvizo.source.VodItem

/** Watching a show together with others on the account. */
object Together {
    /** The question asked when a shared show is resumed. */
    fun askTitle(show: VodItem): String = "Watch ${show.title} together?"
}

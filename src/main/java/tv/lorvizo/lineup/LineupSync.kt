package tv.lorvizo.lineup

import kotlinx.serialization.Serializable

/** What the account keeps of a profile's live line-up. */
object LineupSync {
    /** A group's or channel's marks: hidden from the line-up. */
    @Serializable
    data class Marks(val hidden: Boolean = false)
}

package tv.lorvizo.controls

/** The layer over the picture while something is watched. */
object Watching {
    enum class Showing {
        /** The player controls. */
        Controls,

        /** The picture alone. */
        Bare,

        /** A short note of what is on (after a channel change). */
        Announce,
    }
}

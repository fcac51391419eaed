package tv.lorvizo.player

import kotlinx.serialization.Serializable

/** An episode's opening titles, in ms from its start. */
@Serializable
data class Intro(val startMs: Long, val endMs: Long)

/** The Skip Intro button. */
object SkipIntro {
    /** Whether the button shows at [positionMs]: while the intro plays. */
    fun showsAt(intro: Intro?, positionMs: Long): Boolean =
        intro != null && positionMs >= intro.startMs && positionMs < intro.endMs
}

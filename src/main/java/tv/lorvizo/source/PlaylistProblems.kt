package tv.lorvizo.source

import java.io.IOException

/** What a playlist that won't load says, in plain words. */
object PlaylistProblems {
    const val WEB_PAGE = "This address gives a web page, not a playlist. Check the address your provider gave you."
    const val NO_CHANNELS = "This playlist has no channels in it."
    const val UNREADABLE = "The provider's answer couldn't be read as a playlist."
    const val NO_ANSWER = "The provider doesn't answer. Check the address, or try again later."

    fun forStatus(status: Int): String = when (status) {
        401, 403 -> "The provider refused this playlist (HTTP $status). Check the user name and password, or whether the subscription is still on."
        404 -> "The provider has no playlist at this address (HTTP 404)."
        else -> "The provider couldn't give the playlist (HTTP $status). Try again later."
    }
}

/** A playlist that can't be loaded, with its message for people. */
class PlaylistException(message: String) : IOException(message)

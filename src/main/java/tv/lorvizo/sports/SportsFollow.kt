package tv.lorvizo.sports

import kotlinx.serialization.Serializable

/** A league or team the profile follows; [remind] asks for a reminder before its games. */
@Serializable
data class SportsFollow(val kind: String, val name: String, val remind: Boolean = false) {
    /** Whether [game] is one this follow is about. */
    fun covers(game: Game): Boolean = when (kind) {
        LEAGUE -> game.league.equals(name, true)
        else -> listOfNotNull(game.home, game.away).any { it.equals(name, true) }
    }

    companion object {
        const val LEAGUE = "league"
        fun league(name: String) = SportsFollow(LEAGUE, name)
    }
}

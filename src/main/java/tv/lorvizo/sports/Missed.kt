package tv.lorvizo.sports

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

/** The followed games that ended lately: a card each, kept until [Card.until]. */
class Missed(val cards: List<Card>, private val channels: Map<String, SourceChannel>) {
    data class Card(val game: Game, val until: Long)

    /** The channel [card]'s game was on. */
    fun channel(card: Card): SourceChannel? = card.game.airings.firstNotNullOfOrNull { channels[it.channel.key] }

    companion object {
        /** A card stays this long (s) after its game ended. */
        const val KEEP_S = 24 * 3600L

        /** The games in [guide] on [channels] that [follows] cover and that ended in the [KEEP_S] before [now], the latest first. */
        fun of(channels: List<SourceChannel>, guide: Map<String, List<SourceProgramme>>, follows: List<SportsFollow>, now: Long,
               hideScores: Boolean = false): Missed {
            val games = channels.flatMap { c ->
                guide[c.id].orEmpty().filter { it.stop in (now - KEEP_S + 1)..now }.mapNotNull { Sports.game(it, c, now, hideScores) }
            }.filter { g -> follows.any { it.covers(g) } }.distinctBy { Triple(it.league, it.title.lowercase(), it.start) }
            return Missed(games.sortedByDescending { it.stop }.map { Card(it, it.stop + KEEP_S) }, channels.associateBy { it.id })
        }
    }
}

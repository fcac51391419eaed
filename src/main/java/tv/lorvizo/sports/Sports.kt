package tv.lorvizo.sports

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

/** A channel a game airs on; [key] is the channel's id in the line-up. */
data class SportsChannel(val key: String, val name: String)

/** One showing of a game: on [channel] from [start] to [stop] (epoch seconds). */
data class Airing(val channel: SportsChannel, val start: Long, val stop: Long)

/**
 * A game as the guide gives it ("Premier League: Harbour City v Rivertown"): its [league], the teams when the title
 * names two, and every channel showing it at the same time.
 */
data class Game(
    val title: String, val league: String?, val home: String?, val away: String?,
    val start: Long, val stop: Long, val airings: List<Airing>,
    val status: Status, val score: String?, val scoreHidden: Boolean, val clock: String?,
    val logos: List<String> = emptyList(),
) {
    enum class Status { Upcoming, Live, Ended }

    fun isLive(now: Long) = now in start until stop
}

/** What a followed league or team shows on Home: the next or running [game], or the [series] of its games ahead. */
data class SportsHomeCard(val follow: SportsFollow, val game: Game?, val series: Sports.Group?) {
    fun isLive(now: Long): Boolean = game?.isLive(now) ?: series?.games?.any { it.isLive(now) } ?: false
}

/** Something Find can offer to follow: a league or a team named in the guide. */
data class FindTarget(val follow: SportsFollow)

/** The sport in the guide: the board of games ahead, and the channels each airs on. */
class Sports(val board: Board, private val channels: Map<String, SourceChannel>) {
    data class Group(val title: String, val games: List<Game>)
    data class Section(val title: String, val groups: List<Group>)

    class Board(val sections: List<Section>, val games: List<Game>, private val follows: List<SportsFollow>) {
        /** Home's row: the followed games, live first; without follows, what is live now. */
        fun forHome(): List<Game> = (if (follows.isEmpty()) games.filter { it.status == Game.Status.Live }
            else games.filter { g -> follows.any { it.covers(g) } }).sortedBy { it.status != Game.Status.Live }.take(12)
    }

    /** The line-up's channels showing [game]. */
    fun channels(game: Game): List<SourceChannel> = game.airings.mapNotNull { channels[it.channel.key] }

    companion object {
        private val league = Regex("""^\s*([^:]{2,40}):\s+(.+)$""")
        private val versus = Regex("""^(.+?)\s+(?:v|vs)\.?\s+(.+)$""", RegexOption.IGNORE_CASE)
        private val score = Regex("""\b(\d{1,3})\s*[-–:]\s*(\d{1,3})\b""")

        /**
         * The games in [guide] (programmes by channel id) on [channels] that haven't ended at [now]: a programme is
         * a game when its title names a league ("Formula 1: Grand Prix") or two sides ("Bay Stars v Lake Hawks").
         * The board's sections: the [follows]' games, what is on now, and later ones, each by league.
         */
        fun of(
            channels: List<SourceChannel>, guide: Map<String, List<SourceProgramme>>, follows: List<SportsFollow>,
            now: Long, hideScores: Boolean = false,
        ): Sports {
            val byId = channels.associateBy { it.id }
            val showings = channels.flatMap { c -> guide[c.id].orEmpty().filter { it.stop > now }.mapNotNull { p -> game(p, c, now, hideScores) } }
            val games = showings.groupBy { Triple(it.league, it.title.lowercase(), it.start) }.values
                .map { same -> same.first().copy(airings = same.flatMap { it.airings }, score = same.firstNotNullOfOrNull { it.score }) }
                .sortedWith(compareBy({ it.start }, { it.title }))
            fun section(title: String, list: List<Game>) =
                Section(title, list.groupBy { it.league ?: "More sport" }.map { (l, g) -> Group(l, g) }).takeIf { list.isNotEmpty() }
            val followed = games.filter { g -> follows.any { it.covers(g) } }
            val sections = listOfNotNull(
                section("Following", followed),
                section("On now", games.filter { it.status == Game.Status.Live && it !in followed }),
                section("Later", games.filter { it.status == Game.Status.Upcoming && it !in followed }),
            )
            return Sports(Board(sections, games, follows), byId)
        }

        internal fun game(p: SourceProgramme, c: SourceChannel, now: Long, hideScores: Boolean): Game? {
            val l = league.find(p.title)
            val name = l?.groupValues?.get(2)?.trim() ?: p.title.trim()
            val sides = versus.find(name)
            if (l == null && sides == null) return null
            val status = if (p.start > now) Game.Status.Upcoming else if (p.stop > now) Game.Status.Live else Game.Status.Ended
            val found = score.find(p.description)?.takeIf { status != Game.Status.Upcoming }?.let { "${it.groupValues[1]}-${it.groupValues[2]}" }
            return Game(
                name, l?.groupValues?.get(1)?.trim(), sides?.groupValues?.get(1)?.trim(), sides?.groupValues?.get(2)?.trim(),
                p.start, p.stop, listOf(Airing(SportsChannel(c.id, c.name), p.start, p.stop)), status,
                found, hideScores && found != null,
                if (status == Game.Status.Live) "${(now - p.start) / 60}'" else null,
            )
        }
    }
}

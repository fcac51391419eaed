package tv.lorvizo.mac

import java.security.MessageDigest
import tv.lorvizo.match.SameNames

/**
 * Titles matched after normalisation; onAt returns null for these, the same as for an empty title.
 */
private val NO_PROGRAMME = setOf("Live beeld", "Live")

/** First 6 bytes of the SHA-256 of the UTF-8 [text], joined into one string. */
internal fun digest(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Truncates rather than rounds, so 2 of 3 gives "66%". A zero total gives "–" instead of a
 * percentage.
 */
private fun pct(n: Int, of: Int) = if (of == 0) "–" else "%d%%".format((100.0 * n / of).toInt())

/** Builds one '| a | b |' table line. */
private fun row(vararg f: Any?) = f.joinToString(" | ", "| ", " |\n")

/** The programme playing on [channelId] at [at], normalised; null = live / unknown. */
private fun onAt(p: Provider, channelId: String?, at: Long): String? =
    p.now[channelId]?.firstOrNull { at < it.stop && at >= it.start }
        ?.title?.let { SameNames.title(it).title }
        ?.takeIf { it.isNotEmpty() && it !in NO_PROGRAMME }

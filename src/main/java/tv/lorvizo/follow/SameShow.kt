package tv.lorvizo.follow

import tv.lorvizo.source.VodItem

/**
 * Whether [a] and [b] are the same film or series, as two lists may give it: by TMDB id when
 * both have one, else by title ("Breaking Bad (2008)" is "breaking bad") and year when both have one.
 */
fun sameShow(a: VodItem, b: VodItem): Boolean {
    if (a.kind != b.kind) return false
    if (a.tmdbId != null && b.tmdbId != null) return a.tmdbId == b.tmdbId
    return titleKey(a.title) == titleKey(b.title) && (a.year == null || b.year == null || a.year == b.year)
}

private fun titleKey(title: String): String =
    title.lowercase().replace(Regex("""\([^)]*\)|\[[^]]*]"""), " ").replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

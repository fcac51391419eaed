package tv.lorvizo.mac

import tv.lorvizo.screens.player.VodSession

/**
 * Pure predicate: has the VOD session reached a state where waiting can
 * stop? `Playing` is the happy path and `Failed` the sad path; any other
 * status keeps [awaitFilmStatus] / [awaitEpisodeStatus] waiting.
 */
fun isPlayingOrFailed(status: VodSession.Status): Boolean =
    status is VodSession.Status.Playing || status is VodSession.Status.Failed

package tv.lorvizo.mac

import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession

/**
 * Playing or Failed yields true; every other Status yields false.
 */
private fun isPlayingOrFailed(status: LiveSession.Status) =
    status is LiveSession.Status.Playing || status is LiveSession.Status.Failed

/**
 * Pure predicate: has the VOD session reached a state where waiting can
 * stop? `Playing` is the happy path and `Failed` the sad path; any other
 * status keeps [awaitFilmStatus] waiting.
 */
fun isPlayingOrFailed(status: VodSession.Status): Boolean =
    status is VodSession.Status.Playing || status is VodSession.Status.Failed

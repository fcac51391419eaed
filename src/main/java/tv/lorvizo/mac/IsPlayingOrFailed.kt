package tv.lorvizo.mac

import tv.lorvizo.screens.player.LiveSession

/**
 * Playing or Failed yields true; every other Status yields false.
 */
private fun isPlayingOrFailed(status: LiveSession.Status) =
    status is LiveSession.Status.Playing || status is LiveSession.Status.Failed

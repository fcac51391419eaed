package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState

/**
 * Episode-side counterpart of [awaitFilmStatus]: suspends until the VOD
 * session status is `Playing` or `Failed` and returns that status.
 */
suspend fun awaitEpisodeStatus(app: AppState): VodSession.Status =
    app.vod.status.first { isPlayingOrFailed(it) }

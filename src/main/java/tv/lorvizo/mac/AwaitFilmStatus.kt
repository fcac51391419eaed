package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState

/**
 * Film-side wait: suspends until the VOD session status is `Playing` or
 * `Failed`, using the [isPlayingOrFailed] predicate as the `first {}`
 * term, and returns that status.
 */
suspend fun awaitFilmStatus(app: AppState): VodSession.Status =
    app.vod.status.first { isPlayingOrFailed(it) }

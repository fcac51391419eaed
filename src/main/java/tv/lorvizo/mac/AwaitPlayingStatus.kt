/*
 * Suspends until the live session's status flow emits a Playing value and returns it; it has no
 * timeout of its own.
 */
package tv.lorvizo.mac

import kotlinx.coroutines.flow.first

import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.player.LiveSession

/** Awaits the live session reaching Playing. */
internal suspend fun awaitPlayingStatus(app: AppState): LiveSession.Status {
    return app.live.status.first { it is LiveSession.Status.Playing }
}

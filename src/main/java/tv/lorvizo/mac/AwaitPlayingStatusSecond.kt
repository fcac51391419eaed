package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.AppState

/** Awaits the live session reaching Playing again. */
private suspend fun awaitPlayingStatusSecond(app: AppState): LiveSession.Status {
    // Same check as awaitPlayingStatus. Returns the first Playing status delivered.
    return app.live.status.first { it is LiveSession.Status.Playing }
}

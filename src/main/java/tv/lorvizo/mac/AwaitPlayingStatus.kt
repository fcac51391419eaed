package tv.lorvizo.mac

import kotlinx.coroutines.flow.first

import kotlin.jvm.internal.Ref

import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.player.LiveSession

/**
 * Waits on the `VodSession.status` flow until it reports `Status.Playing`, rather than
 * guessing at wall-clock time.
 */
internal suspend fun awaitPlayingStatus(app: Ref.ObjectRef<AppState>): VodSession.Status =
    app.element.vod.status.first { it is VodSession.Status.Playing }

/** Awaits the live session reaching Playing. */
internal suspend fun awaitPlayingStatus(app: AppState): LiveSession.Status {
    // Suspends until a Playing status arrives. Earlier statuses are ignored.
    return app.live.status.first { it is LiveSession.Status.Playing }
}

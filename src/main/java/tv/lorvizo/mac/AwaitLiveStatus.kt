package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.AppState

/// Suspends until the live session reports a verdict: `Playing` or `Failed`.
internal suspend fun awaitLiveStatus(app: AppState): LiveSession.Status =
    app.live.status.first { it is LiveSession.Status.Playing || it is LiveSession.Status.Failed }

package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState

/// Suspends until the VOD session reports a verdict: `Playing` or `Failed`.
internal suspend fun awaitVodStatus(app: AppState): VodSession.Status =
    app.vod.status.first { it is VodSession.Status.Playing || it is VodSession.Status.Failed }

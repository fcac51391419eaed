package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState

internal suspend fun firstPlayingOrFailed(app: AppState): VodSession.Status =
    app.vod.status.first {
        // Failed is matched by type, so any failure ends the wait.
        it == VodSession.Status.Playing || it is VodSession.Status.Failed
    }

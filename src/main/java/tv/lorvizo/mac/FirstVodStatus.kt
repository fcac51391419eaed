/*
 * Suspends until the VOD session reports Playing, so the returned status is always Playing.
 */
package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState

internal suspend fun firstVodStatus(app: AppState): VodSession.Status =
    app.vod.status.first { it == VodSession.Status.Playing }

package tv.lorvizo.mac

import kotlinx.coroutines.flow.first

import kotlin.jvm.internal.Ref

import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.AppState

/** Waits for a `Status.Playing` emission — same predicate as [awaitPlayingStatus]. */
internal suspend fun awaitPlayingStatusAgain(app: Ref.ObjectRef<AppState>): VodSession.Status =
    app.element.vod.status.first { it is VodSession.Status.Playing }

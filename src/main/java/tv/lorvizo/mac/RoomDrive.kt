package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceProgramme

/**
 * Suspends until the catalog is Ready, then returns that state.
 */
private suspend fun readyState(app: AppState) = app.catalog.state.first { it is Catalog.State.Ready }

/**
 * Skips empty guide maps and waits for the first non-empty one.
 */
private suspend fun guideProgrammes(app: AppState): Map<String, List<SourceProgramme>> =
    app.catalog.guide.first { it.isNotEmpty() }

private suspend fun liveStatus(app: AppState) = app.live.status.first { it is LiveSession.Status.Playing }

private suspend fun liveStatusAgain(app: AppState) = app.live.status.first { it is LiveSession.Status.Playing }

private fun isPlaying(status: LiveSession.Status) = status is LiveSession.Status.Playing

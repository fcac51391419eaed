package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.ui.AppState

/** Waits until the entry's catalog is ready; `null` when the entry has no catalog. */
internal suspend fun readyStateOf(appState: AppState, entry: PlaylistEntry): Catalog.State? =
    appState.catalogOf(entry)?.state?.first { it is Catalog.State.Ready }

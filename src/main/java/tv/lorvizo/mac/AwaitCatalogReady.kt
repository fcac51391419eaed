package tv.lorvizo.mac

import kotlinx.coroutines.flow.first

import kotlin.jvm.internal.Ref

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.ui.AppState

/**
 * Mirrors [waitForPlaylists] but for one playlist's [Catalog]: watches its state flow until it
 * reaches [Catalog.State.Ready]. Returns that ready state for the caller's assertions.
 */
internal suspend fun awaitCatalogReady(
    app: Ref.ObjectRef<AppState>,
    e: PlaylistEntry,
): Catalog.State =
    app.element.catalogOf(e)!!.state.first { it is Catalog.State.Ready }

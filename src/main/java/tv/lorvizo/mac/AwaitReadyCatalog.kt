/*
 * Suspends the caller until the catalogue state flow emits Ready, then returns that state.
 */
package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.ui.AppState

/** Awaits the Ready catalogue state. */
internal suspend fun awaitReadyCatalog(app: AppState): Catalog.State {
    return app.catalog.state.first { it is Catalog.State.Ready }
}

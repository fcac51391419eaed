package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.ui.AppState

/**
 * Suspends until Ready; throws NoSuchElementException if the flow ends before Ready.
 */
private suspend fun awaitCatalogState(app: Ref.ObjectRef<AppState>): Catalog.State =
    app.element.catalog.state.first { it is Catalog.State.Ready }

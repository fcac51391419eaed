package tv.lorvizo.mac

import tv.lorvizo.screens.data.Catalog

/**
 * Pure predicate: has the catalog finished loading?
 */
fun isCatalogReady(state: Catalog.State): Boolean = state is Catalog.State.Ready

package tv.lorvizo.mac

import tv.lorvizo.screens.data.Catalog

class CatalogReadyCheck {
    /**
     * Only the Ready state gives true; every other Catalog state gives false.
     */
    suspend operator fun invoke(state: Catalog.State): Boolean = state is Catalog.State.Ready
}

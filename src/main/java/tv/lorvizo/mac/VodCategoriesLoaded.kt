/*
 * Reports whether the VOD map is complete by comparing its entry count with the catalogue's
 * category count.
 */
package tv.lorvizo.mac

import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.VodItem

/**
 * An empty category list gives false; with 3 categories, any map of 3 or more keys gives true,
 * whatever the keys are.
 */
internal fun allVodCategoriesLoaded(
    m: Map<String, List<VodItem>>,
    app: AppState,
): Boolean =
    app.catalog.vodCategories.value.isNotEmpty() &&
        m.size >= app.catalog.vodCategories.value.size

package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.VodItem

/**
 * Suspends until the VOD catalog emits a map satisfying allVodCategoriesLoaded.
 */
internal suspend fun firstVodItems(app: AppState): Map<String, List<VodItem>> =
    app.catalog.vod.first { allVodCategoriesLoaded(it, app) }

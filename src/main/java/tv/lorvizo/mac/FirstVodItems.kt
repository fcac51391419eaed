package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.VodItem

/**
 * Suspends until the VOD catalog emits a map satisfying vodItemsReady.
 */
internal suspend fun firstVodItems(app: AppState): Map<String, List<VodItem>> =
    app.catalog.vod.first(vodItemsReady(app))

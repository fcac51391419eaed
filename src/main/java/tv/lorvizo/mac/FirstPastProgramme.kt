/*
 * Suspends until the guide emits a map in which this channel has a replayable programme that
 * stopped before now, then returns that map.
 */
package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

internal suspend fun firstPastProgramme(
    app: AppState,
    one: SourceChannel,
    now: Long,
): Map<String, List<SourceProgramme>> = app.catalog.guide.first { g ->
    g[one.id].orEmpty().any { it.stop < now && app.replayable(one, it) }
}

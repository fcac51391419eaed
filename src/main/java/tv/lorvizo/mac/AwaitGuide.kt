package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceProgramme

/** Awaits the first non-empty guide payload. */
internal suspend fun awaitGuide(app: AppState): Map<String, List<SourceProgramme>> {
    // Empty guide maps are skipped. Returns the first map with at least one entry.
    return app.catalog.guide.first { it.isNotEmpty() }
}

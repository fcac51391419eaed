package tv.lorvizo.mac

import kotlin.Pair
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.source.SourceChannel

/** Plays the current adult hub set on the Adult page, starting at its first entry. */
internal class AdultHubDrive51Adult3(
    private val appState: AppState,
    private val hubSetNow: List<Pair<PlaylistEntry, SourceChannel>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Index 0 starts at the first entry. The list reference is fixed at construction, so
        // reassigning the caller's variable has no effect here.
        appState.playFromResults(
            Page.Adult,
            hubSetNow,
            /* index = */
            0,
        )
    }
}

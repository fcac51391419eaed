package tv.lorvizo.mac

import kotlin.Pair
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.source.SourceChannel

/** Plays the sports results on the Search page, starting at the first entry. */
internal class AdultHubDrive51Search6(
    private val appState: AppState,
    private val sports: List<Pair<PlaylistEntry, SourceChannel>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Index 0 starts at the first entry. The list reference is fixed at construction, so
        // reassigning the caller's variable has no effect here.
        appState.playFromResults(
            Page.Search,
            sports,
            /* index = */
            0,
        )
    }
}

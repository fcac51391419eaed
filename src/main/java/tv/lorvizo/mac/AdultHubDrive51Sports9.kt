package tv.lorvizo.mac

import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.source.SourceChannel

/** Plays the first channel of the set on the Sports page. */
internal class AdultHubDrive51Sports9(
    private val appState: AppState,
    private val set: List<SourceChannel>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // set must be non-empty, because set[0] throws IndexOutOfBoundsException on an empty list.
        appState.playInSet(Page.Sports, set, set[0])
    }
}

package tv.lorvizo.mac

import tv.lorvizo.screens.ui.AppState

/**
 * Starts the app state when a list of opened items arrives.
 */
class OpenStateStarter(
    val state: AppState,
) {
    /**
     * Every call, even with an empty list, starts the state the same way.
     */
    suspend operator fun invoke(args: List<Any>) {
        // The received items are not used; the state is started with null
        state.startOn(null)
    }
}

package tv.lorvizo.mac

import tv.lorvizo.screens.ui.AppState

/**
 * Open on the screen asked for at start.
 */
internal class StartOn(private val app: AppState, private val startOn: Int?) {
    suspend operator fun invoke() {
        // A null startOn is passed on as is, and AppState decides what it means.
        app.startOn(startOn)
    }
}

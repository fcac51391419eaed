package tv.lorvizo.mac

import kotlinx.coroutines.delay

import tv.lorvizo.screens.ui.AppState

/**
 * Polls every 300 ms until [AppState.playlists] holds at least two playlists. Mirrors
 * [waitForSignIn]'s "watch state, don't drive it" approach.
 */
internal suspend fun waitForPlaylists(app: AppState) {
    while (true) {
        // Two or more playlists end the wait; an already-met condition skips the delay.
        if (app.playlists.size >= 2) break
        delay(300)
    }
}

package tv.lorvizo.mac

import kotlinx.coroutines.delay

import tv.lorvizo.screens.ui.AppState

/** Polls every 300 ms until `app.account.signedIn` is true. */
internal suspend fun waitForSignIn(app: AppState) {
    while (true) {
        // Checked before each delay, so an already signed-in state returns immediately.
        if (app.account.signedIn) break
        delay(300)
    }
}

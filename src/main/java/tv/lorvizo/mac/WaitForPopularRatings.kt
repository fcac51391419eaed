package tv.lorvizo.mac

import kotlinx.coroutines.delay

import tv.lorvizo.screens.ui.AppState

/**
 * Polls every 300 ms until `ratings.popular` holds at least two entries. Mirrors
 * [waitForSignIn]'s "watch state, don't drive it" approach.
 */
internal suspend fun waitForPopularRatings(app: AppState) {
    while (true) {
        // Reads the current value each pass, so the wait ends within 300 ms of two entries
        // arriving.
        if (app.ratings.popular.value.size >= 2) break
        delay(300)
    }
}

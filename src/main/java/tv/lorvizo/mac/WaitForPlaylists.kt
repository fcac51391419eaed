package tv.lorvizo.mac

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import tv.lorvizo.screens.ui.AppState

/**
 * Polls every 300 ms, rereading app.element each pass, until two or more playlists exist.
 */
private suspend fun waitForPlaylists(app: Ref.ObjectRef<AppState>): Unit {
    while (app.element.playlists.size < 2) {
        delay(300)
    }
}

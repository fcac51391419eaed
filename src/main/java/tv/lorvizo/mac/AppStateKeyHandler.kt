/*
 * A callable adapter that passes each key event to the app state and returns its result.
 */
package tv.lorvizo.mac

import androidx.compose.ui.input.key.KeyEvent
import tv.lorvizo.screens.ui.AppState

/** Forwards key events to [AppState.onKey]. */
internal class AppStateKeyHandler(
    private val appState: AppState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = appState.onKey(event)
}

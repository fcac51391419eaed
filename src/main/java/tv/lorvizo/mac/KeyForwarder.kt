package tv.lorvizo.mac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import tv.lorvizo.screens.ui.AppState

/**
 * Forwards every key event to the current app state.
 */
internal class KeyForwarder(
    private val app: MutableState<AppState>,
) : (KeyEvent) -> Boolean {
    /**
     * Reads app.value on every event, so a replaced AppState receives keys at once.
     */
    override fun invoke(event: KeyEvent): Boolean = app.value.onKey(event)
}

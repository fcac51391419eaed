/*
 * A key callback whose Boolean result says whether the key was handled, and only Escape counts as
 * handled.
 */
package tv.lorvizo.mac

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import tv.lorvizo.screens.ui.AppState

/**
 * Escape on the PiP window turns PiP off.
 */
internal class EscapeKeyHandler(private val app: AppState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = if (event.key == Key.Escape) {
        app.pip = false
        // Any other key returns false and leaves the app's pip flag untouched.
        true
    } else false
}

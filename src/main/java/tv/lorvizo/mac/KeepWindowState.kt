package tv.lorvizo.mac

import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import tv.lorvizo.screens.ui.AppState

/**
 * Keep the main window's state once it settles. Wait a beat so one drag is one save,
 * not twenty.
 */
internal class KeepWindowState(private val app: AppState, private val windowState: WindowState) {
    suspend operator fun invoke(values: List<Any?>) {
        // A newer change cancels this wait under collectLatest, so only a settled state is kept.
        delay(400L)
        keep(app, windowState)
    }
}

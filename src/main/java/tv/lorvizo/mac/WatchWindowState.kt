package tv.lorvizo.mac

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.collectLatest
import tv.lorvizo.screens.ui.AppState

/**
 * Watch the window's placement, minimized state, position and size, and keep them once
 * they settle, so a drag lands as one write and not twenty.
 */
internal class WatchWindowState(private val windowState: WindowState, private val app: AppState) {
    suspend operator fun invoke() {
        snapshotFlow {
            // A change to any of the four emits a new list, and collectLatest drops the pending
            // keep and restarts the 400 ms wait.
            listOf(windowState.placement, windowState.isMinimized, windowState.position, windowState.size)
        }.collectLatest { KeepWindowState(app, windowState)(it) }
    }
}

/*
 * Copies each value of the window's minimized flag into app.windowMinimized, and suspends until
 * its coroutine is cancelled.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import tv.lorvizo.screens.ui.AppState

internal suspend fun collectWindowMinimized(windowState: WindowState, app: AppState) {
	snapshotFlow { windowState.isMinimized }.collect { app.windowMinimized = it }
}

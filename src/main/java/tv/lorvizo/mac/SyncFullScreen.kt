/*
 * Copies the window's fullscreen placement into app.fullScreen only when the two differ, and
 * entering fullscreen also sets app.filled.
 */
package tv.lorvizo.mac

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import tv.lorvizo.screens.ui.AppState

internal suspend fun syncFullScreen(windowState: WindowState, app: AppState) {
	val full = windowState.placement == WindowPlacement.Fullscreen
	if (full != app.fullScreen) {
		app.fullScreen = full
		if (full) app.filled = true
	}
}

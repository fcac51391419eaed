/*
 * Pushes app.fullScreen to the window: Fullscreen when true, Floating otherwise; this is the
 * opposite direction of syncFullScreen.
 */
package tv.lorvizo.mac

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import tv.lorvizo.screens.ui.AppState

internal suspend fun syncPlacement(windowState: WindowState, app: AppState) {
	windowState.placement =
		if (app.fullScreen) WindowPlacement.Fullscreen
		else WindowPlacement.Floating
}

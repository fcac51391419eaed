/*
 * Minimizes the window while app.pip is set, and otherwise restores it and raises it to the front.
 */
package tv.lorvizo.mac

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import tv.lorvizo.screens.ui.AppState

internal suspend fun applyPipState(windowState: WindowState, app: AppState, thisWindow: FrameWindowScope) {
	windowState.isMinimized = app.pip
	if (!app.pip) thisWindow.window.toFront()
}

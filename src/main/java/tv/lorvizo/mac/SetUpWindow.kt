/*
 * Wires one window into the app state and into macOS desktop events. Gaining or losing focus flips
 * app.inFront and runs the app's return or away handling. Quit, sleep and screen-lock events are
 * routed to the same AppState. The window then gets a minimum size and a title bar that content
 * can extend under.
 */
package tv.lorvizo.mac

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.event.WindowFocusListener
import java.awt.event.WindowEvent
import java.awt.Desktop
import java.awt.desktop.SystemSleepListener
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.UserSessionListener
import java.awt.desktop.UserSessionEvent
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Logos

internal suspend fun setUpWindow(
	thisWindow: FrameWindowScope,
	app: AppState,
	scope: CoroutineScope,
	windowState: WindowState,
	log: EventLog
) {
	thisWindow.window.addWindowFocusListener(object : WindowFocusListener {
		override fun windowGainedFocus(e: WindowEvent) {
			app.inFront = true
			Logos.retryFailed()
			// Launched on scope, so the listener returns without waiting for cameToFront.
			scope.launch { app.updates.cameToFront() }
			app.newEpisodesCameToFront()
			app.cameBack()
		}

		override fun windowLostFocus(e: WindowEvent) {
			app.inFront = false
			app.wentAway()
			app.sendChanges("the window lost focus")
		}
	})
	// Desktop calls throw where a feature is unsupported; the failure is logged and the window
	// settings below still apply.
	runCatching {
		val desktop = Desktop.getDesktop()
		desktop.setQuitHandler { _, response ->
			keep(app, windowState)
			app.quit()
			response.performQuit()
		}
		desktop.addAppEventListener(object : SystemSleepListener {
			override fun systemAboutToSleep(e: SystemSleepEvent) {
				app.sendChanges("the Mac is going to sleep")
			}

			override fun systemAwoke(e: SystemSleepEvent) {
				Logos.retryFailed()
			}
		})
		desktop.addAppEventListener(object : UserSessionListener {
			override fun userSessionActivated(e: UserSessionEvent) {}
			override fun userSessionDeactivated(e: UserSessionEvent) {
				app.sendChanges("the screen locked")
			}
		})
	}.onFailure { e -> log.add("quit and sleep: " + e.message) }
	thisWindow.window.minimumSize = Dimension(320, 180)
	// These macOS client properties let content fill the whole window under a transparent title
	// bar with no title text.
	thisWindow.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
	thisWindow.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
	thisWindow.window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
}

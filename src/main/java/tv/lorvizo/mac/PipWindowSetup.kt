package tv.lorvizo.mac

import androidx.compose.ui.window.FrameWindowScope
import tv.lorvizo.screens.ui.AppState

/**
 * Set up the PiP window: a least size, content under a transparent title bar with no
 * title, and a log line.
 */
internal class PipWindowSetup(private val thisWindow: FrameWindowScope, private val app: AppState) {
    operator fun invoke() {
        thisWindow.window.minimumSize = PIP_LEAST
        // These macOS client properties let content draw under a transparent title bar, with the
        // title text hidden.
        thisWindow.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
        thisWindow.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        thisWindow.window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        app.log.add("picture in picture: on")
    }
}

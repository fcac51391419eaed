package tv.lorvizo.mac

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.io.File
import tv.lorvizo.screens.ui.AppState

/**
 * --tryroom: run the room drive for the given --phase (default "check"), then keep the
 * window state, quit and exit. Needs --data, so it never touches the folder in use.
 */
internal class TryRoomAndExit(
    private val data: File?,
    private val app: AppState,
    private val thisWindow: FrameWindowScope,
    private val tryRoom: File?,
    private val arg: (String, Int) -> List<String>?,
    private val windowState: WindowState,
    private val applicationScope: ApplicationScope,
) {
    suspend operator fun invoke() {
        // Fails before anything runs when --data is absent.
        require(data != null) { "--tryroom needs --data: never the folder in use" }
        // Only the first value after --phase is used. With no --phase the drive runs as "check".
        tryRoom(app, thisWindow.window, requireNotNull(tryRoom), phase = arg("--phase", 1)?.first() ?: "check")
        keep(app, windowState)
        app.quit()
        applicationScope.exitApplication()
    }
}

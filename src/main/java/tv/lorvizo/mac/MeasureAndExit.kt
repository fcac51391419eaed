package tv.lorvizo.mac

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.ui.AppState

/**
 * Measure, and leave: run the measurement with the given plan, then release the app
 * and exit.
 */
internal class MeasureAndExit(
    private val app: AppState,
    private val windowState: WindowState,
    private val log: EventLog,
    private val measure: String,
    private val plan: String,
    private val applicationScope: ApplicationScope,
) {
    suspend operator fun invoke() {
        // Order matters: the measurement finishes, then the app is released, and only then does
        // the application exit.
        Measure(app, windowState, log).run(measure, plan)
        app.release()
        applicationScope.exitApplication()
    }
}

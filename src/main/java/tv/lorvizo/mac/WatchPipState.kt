package tv.lorvizo.mac

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.collectLatest
import tv.lorvizo.screens.ui.AppState

/**
 * Watch the small window, and keep its place and size: one write when it settles.
 */
internal class WatchPipState(private val pipState: WindowState, private val app: AppState) {
    suspend operator fun invoke() {
        // Position and size travel as one pair. Each change restarts the settle wait in
        // PipPositionSaver.
        snapshotFlow { pipState.position to pipState.size }
            .collectLatest { PipPositionSaver(app).invoke(it) }
    }
}

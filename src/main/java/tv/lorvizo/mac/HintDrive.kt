package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import java.io.File
import kotlinx.coroutines.runBlocking

fun hintDrive(dir: File, server: String) {
    runBlocking {
        val app = hintApp(server, dir)
        val focus = FocusRequester()
        hintCapture(app, dir) {
            // Key events go to the same AppState.onKey a physical remote drives.
            Box(Modifier.onKeyEvent(app::onKey).focusRequester(focus).focusable()) {
                HintScreen(app)
                // Focus is requested from an effect, after composition has attached the requester
                // to the box.
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
        }
    }
}

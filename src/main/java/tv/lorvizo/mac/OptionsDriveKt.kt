package tv.lorvizo.mac

import java.io.File

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.awaitApplication

import kotlinx.coroutines.runBlocking

import tv.lorvizo.screens.ui.AppState

/**
 * Blocks the calling thread until the application exits, and closing the window is what ends it.
 */
fun optionsDrive(
    dir: File,
    server: String,
) = runBlocking {
    awaitApplication {
        // remember keeps one AppState across recompositions, so key-handling state is not rebuilt
        // on each pass.
        val appState = remember { AppState(server, dir) }
        val rootFocus = remember { FocusRequester() }

        Window(
            onCloseRequest = ::exitApplication,
            onKeyEvent = appState::onKey,
        ) {
            Box(
                Modifier
                    .focusRequester(rootFocus)
                    .focusable(),
            ) {
                // Give the root focus so key events reach the app state.
                LaunchedEffect(Unit) {
                    rootFocus.requestFocus()
                }
            }
        }
    }
}

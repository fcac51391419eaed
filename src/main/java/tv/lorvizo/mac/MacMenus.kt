package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.words.w

/** Menu entry that opens the keyboard and mouse controls help. */
@Composable
fun MenuScope.ControlsHelpMenuItem(app: AppState) {
    // remember(app) keeps the same click handler across recompositions until app changes.
    Item(w.controls.keyboardAndMouse, onClick = remember(app) { app::openControlsHelp })
}

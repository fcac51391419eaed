package tv.lorvizo.mac

import androidx.compose.ui.input.key.KeyEvent

import tv.lorvizo.screens.ui.AppState

// Key events go straight to the app state's own key handler.
internal fun appStateKeyFunction(state: AppState): (KeyEvent) -> Boolean = state::onKey

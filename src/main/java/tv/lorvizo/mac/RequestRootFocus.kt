package tv.lorvizo.mac

import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the root focus requester. */
internal suspend fun requestRootFocus(rootFocus: FocusRequester) {
    // Throws if the requester is not yet attached to a composed focus target.
    rootFocus.requestFocus()
}

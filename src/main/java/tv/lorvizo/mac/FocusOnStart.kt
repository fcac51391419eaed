package tv.lorvizo.mac

import androidx.compose.ui.focus.FocusRequester

// Requests keyboard focus for the given requester.
internal fun focusOnStart(focus: FocusRequester) {
    // This throws when the requester is not yet attached to a focus target, so call it after
    // composition.
    focus.requestFocus()
}

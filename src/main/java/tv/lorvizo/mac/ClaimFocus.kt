package tv.lorvizo.mac

import androidx.compose.ui.focus.FocusRequester

/** Requests keyboard focus for this requester. */
internal fun FocusRequester.claimFocus() {
    // Throws if this requester is not attached to a composed focus target.
    requestFocus()
}

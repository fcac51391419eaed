package tv.lorvizo.mac

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

import tv.lorvizo.screens.ui.AppState

/** Polls every 300 ms until `app.account.signedIn` is true. */
internal suspend fun waitForSignIn(app: Ref.ObjectRef<AppState>) {
    while (true) {
        // Checked before each delay, so an already signed-in state returns immediately.
        if (app.element.account.signedIn) break
        delay(300)
    }
}

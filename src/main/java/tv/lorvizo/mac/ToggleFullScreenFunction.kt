/*
 * Acts as a no-argument function bound to an AppState receiver; invoking it casts the receiver and
 * calls toggleFullScreen.
 */
package tv.lorvizo.mac

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.lorvizo.screens.ui.AppState

internal class ToggleFullScreenFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, AppState::class.java, "toggleFullScreen", "toggleFullScreen()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as AppState).toggleFullScreen()
    }
}

/*
 * Acts as a no-argument function bound to an AppState receiver; invoking it casts the receiver and
 * calls reload.
 */
package tv.lorvizo.mac

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.lorvizo.screens.ui.AppState

internal class ReloadFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, AppState::class.java, "reload", "reload()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as AppState).reload()
    }
}

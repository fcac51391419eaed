/*
 * Acts as a one-argument function bound to an AppState receiver: invoke casts the receiver and
 * returns onKey's Boolean result for the key event.
 */
package tv.lorvizo.mac

import androidx.compose.ui.input.key.KeyEvent
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.lorvizo.screens.ui.AppState

internal class OnKeyFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, AppState::class.java, "onKey", "onKey-ZmokQxo(Ljava/lang/Object;)Z", 0), Function1<KeyEvent, Any?> {
    override fun invoke(event: KeyEvent): Boolean {
        return (receiver as AppState).onKey(event)
    }
}

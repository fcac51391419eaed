package tv.lorvizo.mac

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.toggleGroups

// The owner is the file facade of the top-level function, which Kotlin source cannot name directly.
internal class ToggleGroupsFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, Class.forName("tv.lorvizo.screens.ui.RoomKt"), "toggleGroups", "toggleGroups(Ltv/lorvizo/screens/ui/AppState;)V", 1), Function0<Any?> {
    /**
     * Flag 1 marks a top-level owner; the bound receiver becomes the sole argument and must be an
     * AppState.
     */
    override fun invoke() {
        toggleGroups(receiver as AppState)
    }
}

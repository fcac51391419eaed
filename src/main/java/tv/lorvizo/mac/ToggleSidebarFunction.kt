package tv.lorvizo.mac

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.toggleSidebar

// The owner is the file facade of the top-level function, which Kotlin source cannot name directly.
internal class ToggleSidebarFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, Class.forName("tv.lorvizo.screens.ui.RoomKt"), "toggleSidebar", "toggleSidebar(Ltv/lorvizo/screens/ui/AppState;)V", 1), Function0<Any?> {
    /**
     * Flag 1 marks a top-level owner; the bound receiver is passed as the only argument, so it
     * must be an AppState.
     */
    override fun invoke() {
        toggleSidebar(receiver as AppState)
    }
}

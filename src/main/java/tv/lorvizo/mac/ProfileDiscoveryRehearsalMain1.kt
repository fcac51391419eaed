package tv.lorvizo.mac

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import java.awt.Component
import java.awt.Container
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import tv.lorvizo.screens.ui.AppState

// Helpers that find clickable nodes in the window's semantics tree, wait for the UI
// to settle or for a condition, map node bounds to window points, and send
// synthetic mouse clicks.
private object ProfileDiscoveryRehearsal {
    // The window is created later; reading it before then fails like an unset lateinit property.
    private fun Ref.ObjectRef<ComposeWindow>.windowValue(): ComposeWindow =
        element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")

    private fun action(
        window: Ref.ObjectRef<ComposeWindow>,
        label: String,
        containing: String? = null,
    ): SemanticsNode {
        // The first match wins. An unlabelled click action matches when the node's only word
        // equals the label. Nodes 20 or less wide are skipped.
        return nodes(window).firstOrNull {
            it.config.getOrNull(SemanticsActions.OnClick)?.let { action ->
                (action.label == label || action.label == null && words(it) == listOf(label)) &&
                    action.action != null &&
                    it.boundsInRoot.width > 20 &&
                    (containing == null || words(it).any { text -> text.contains(containing) })
            } ?: false
        } ?: error(
            "No native action $label / $containing; ${nodes(window).mapNotNull { it.config.getOrNull(SemanticsActions.OnClick)?.label }.distinct()}",
        )
    }

    private suspend fun idle(
        windowCreated: Ref.BooleanRef,
        window: Ref.ObjectRef<ComposeWindow>,
        ms: Long = 200,
    ) {
        val end = System.currentTimeMillis() + ms
        // Do-while, so it always waits at least one 40 ms step, even when ms is 0.
        do {
            delay(40)
            // Pushes pending snapshot state writes so recomposition sees them.
            Snapshot.sendApplyNotifications()
            if (windowCreated.element) edt {
                fun redraw(c: Component) {
                    c.repaint()
                    if (c is Container) c.components.forEach { redraw(it) }
                }
                redraw(window.windowValue())
            }
        } while (System.currentTimeMillis() < end)
    }

    private suspend fun until(
        dir: File,
        windowCreated: Ref.BooleanRef,
        window: Ref.ObjectRef<ComposeWindow>,
        app: MutableState<AppState>,
        proof: MutableList<String>,
        what: String,
        condition: () -> Boolean,
    ) {
        val end = System.currentTimeMillis() + 25_000
        // The condition is checked again after the deadline, so a change in the final idle still
        // passes.
        while (!condition() && System.currentTimeMillis() < end) idle(windowCreated, window, 80)
        // On timeout, the page state and every node's bounds, words and click label go to
        // timeout-context.txt before the check below fails.
        if (!condition()) {
            File(dir, "timeout-context.txt").writeText(
                "page=${app.value.page} filled=${app.value.filled} live=${app.value.live.channel?.id} list=${app.value.channelList} layer=${app.value.watchingLayer}\n" +
                    nodes(window).joinToString("\n") { node ->
                        "${node.id} ${node.boundsInRoot} ${words(node)} ${node.config.getOrNull(SemanticsActions.OnClick)?.label}"
                    },
            )
        }
        check(condition()) { "Timed out: $what" }
        note(proof, dir, "PASS $what")
    }

    private fun point(window: Ref.ObjectRef<ComposeWindow>, node: SemanticsNode): Point {
        val root = window.windowValue().semanticsOwners.first().rootSemanticsNode.boundsInRoot
        // Scales the node centre from root semantics units to content-pane pixels; for example, a
        // root 2000 wide, a pane 1000 wide and a centre at x=500 give x=250.
        return Point(
            (node.boundsInRoot.center.x * window.windowValue().contentPane.width / (root.right - root.left)).toInt(),
            (node.boundsInRoot.center.y * window.windowValue().contentPane.height / (root.bottom - root.top)).toInt(),
        )
    }

    private fun mouse(
        window: Ref.ObjectRef<ComposeWindow>,
        node: SemanticsNode,
        id: Int,
        button: Int = MouseEvent.NOBUTTON,
        deltaX: Int = 0,
    ) = edt {
        val point = point(window, node)
        val target = window.windowValue().contentPane
        // Moves carry click count 0; presses, releases and clicks carry 1.
        target.dispatchEvent(
            MouseEvent(
                target,
                id,
                System.currentTimeMillis(),
                if (button == MouseEvent.NOBUTTON) 0 else InputEvent.getMaskForButton(button),
                point.x + deltaX,
                point.y,
                point.x + deltaX,
                point.y,
                if (id == MouseEvent.MOUSE_MOVED) 0 else 1,
                false,
                button,
            ),
        )
    }

    private suspend fun click(
        window: Ref.ObjectRef<ComposeWindow>,
        windowCreated: Ref.BooleanRef,
        node: SemanticsNode,
        secondary: Boolean,
    ) {
        val button = if (secondary) MouseEvent.BUTTON3 else MouseEvent.BUTTON1
        // The pointer moves onto the node before pressing, as a real click would.
        mouse(window, node, MouseEvent.MOUSE_MOVED)
        mouse(window, node, MouseEvent.MOUSE_PRESSED, button)
        // Idling between press and release lets the UI handle the press before the release
        // arrives.
        idle(windowCreated, window, 80)
        mouse(window, node, MouseEvent.MOUSE_RELEASED, button)
        mouse(window, node, MouseEvent.MOUSE_CLICKED, button)
        idle(windowCreated, window, 350)
    }
}

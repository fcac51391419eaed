package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import java.awt.Component
import java.awt.Container
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.GroupBrowserState

// Helpers that find clickable nodes in the window's semantics tree, wait for the UI
// to settle or for a condition, map node bounds to window points, and send
// synthetic mouse clicks.
object ProfileDiscoveryRehearsal {
    @JvmStatic fun main(args: Array<String>) {
        // runBlocking holds main's thread until runRehearsal returns.
        runBlocking { runRehearsal(args) }
    }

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

    private suspend fun escapeTo(
        window: Ref.ObjectRef<ComposeWindow>,
        windowCreated: Ref.BooleanRef,
        targetedKeys: Ref.BooleanRef,
        proof: MutableList<String>,
        dir: File,
        appDelegate: MutableState<AppState>,
        tag: String,
    ) {
        key(window, windowCreated, targetedKeys, proof, dir, KeyEvent.VK_ESCAPE)
        until(
            dir,
            windowCreated,
            window,
            appDelegate,
            proof,
            "Escape closes preview and restores $tag",
            { escapeRestored(tag, appDelegate, window) },
        )
    }

    /**
     * Passing null clears the saved account. The field lookup throws if the saved property is not
     * a delegated property.
     */
    private fun saveAccount(appDelegate: MutableState<AppState>, saved: Account.Saved?) {
        // The account keeps its saved value in a private delegate, so it is written through reflection.
        val declaredField = appDelegate.value.account.javaClass
            .getDeclaredField("saved\$delegate")
            .apply { isAccessible = true }
        (declaredField.get(appDelegate.value.account) as MutableState<Account.Saved?>).value = saved
    }

    @Composable
    private fun focusedApp(
        focus: FocusRequester,
        appDelegate: MutableState<AppState>,
        language: State<Words>,
    ) {
        // focusRequester comes before focusable so the requester attaches to this Box's focus
        // target and the Box can hold key focus.
        Box(
            Modifier.fillMaxSize().focusRequester(focus).focusable(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keying on the state object and the language tag discards App's remembered state
            // whenever either changes, so App is rebuilt from scratch.
            key(appDelegate.value, language.value.tag) { App(appDelegate.value) {} }
        }
    }

    /**
     * Two snapshots compared with == show whether any of these values changed. A null channel id
     * means there is no live channel.
     */
    private fun behind(
        browser: GroupBrowserState,
        opens: AtomicInteger,
        appDelegate: MutableState<AppState>,
    ): List<Any?> = listOf(
        appDelegate.value.page,
        appDelegate.value.column,
        appDelegate.value.groupId,
        appDelegate.value.highlighted,
        appDelegate.value.guideKeys,
        appDelegate.value.guideFrom,
        appDelegate.value.timeTravel,
        appDelegate.value.typedNumber,
        appDelegate.value.filled,
        appDelegate.value.live.channel?.id,
        browser.cursor,
        browser.expanded,
        browser.query,
        opens.get(),
    )
}

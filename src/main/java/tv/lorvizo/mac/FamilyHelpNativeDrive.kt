/*
 * Runs an isolated QA pass of the family help flow in a real desktop Compose window. The helper
 * phone first redeems a freshly made code, then the run walks consent, stopping a visit and
 * removing the helper with synthetic key presses. After each step, waitNative polls either the
 * window's semantics tree or the app state, and PNG screenshots are taken from the window's Skia
 * layer. Every press goes to the AWT focus owner, so the window must hold native focus, and it is
 * disposed in the finally block.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skiko.SkiaLayer
import tv.lorvizo.help.CodeView
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.words.w

suspend fun familyHelpNativeDrive(
    app: AppState,
    helper: Phone,
    link: String,
    dir: File,
    note: (String) -> Unit,
) {
    // Declared lateinit because it is only assigned inside the edt block below.
    lateinit var window: ComposeWindow
    app.familyHelpSheet = "code"
    app.familyHelp.makeCode("7694")
    // The cast assumes makeCode left the view in the Waiting state; any other state throws
    // ClassCastException here.
    val code = (app.familyHelp.code.value as CodeView.Waiting).code
    // The helper redeems under the name "Avery", which the later row lookup and button labels
    // depend on.
    helper.post("/help/redeem", """{"code":"$code","name":"Avery"}""")
    app.familyHelp.pollCode()
    edt {
        window =
            ComposeWindow().apply {
                title = "LorviZo Family Help — isolated QA"
                setSize(1200, 900)
                setLocation(80, 60)
                setContent(onPreviewKeyEvent = app::onKey) { App(app) {} }
                isVisible = true
                // The window's content takes the keys when it shows (a request to the frame itself would keep them there).
                toFront()
            }
    }

    try {
        waitNative(note, "consent starts on No") { focused(window, w.help.noIDontKnow) }
        delay(500)
        shot(window, dir, "10-native-consent-no.png")
        press(window, KeyEvent.VK_ENTER, '\n')
        waitNative(note, "Return declines existing helper consent") { app.familyHelpSheet == "list" }
        check(!app.familyHelp.visiting(null))
        val existing = app.familyHelp.state.value.helpers.single { it.id == link }
        // Letting the helper in again starts a visit, so the reopened sheet offers Stop now.
        app.familyHelp.letIn(existing)

        app.openFamilyHelp()
        waitNative(note, "Stop now has focus") { focused(window, w.help.stopNow) }
        shot(window, dir, "11-native-stop-focused.png")
        press(window, KeyEvent.VK_ENTER, '\n')
        waitNative(note, "one Return stops visit") { !app.familyHelp.visiting(null) }
        // The request is expected to throw; if it succeeds, the message is empty and the 403 check
        // fails.
        val stopped = runCatching { helper.get("/help/homes/$link") }.exceptionOrNull()?.message.orEmpty()
        check(stopped.contains("403"))

        // The helper row is found by its text prefix and clicked through its semantics OnClick
        // action; first throws if no row matches.
        edt {
            nodes(window)
                .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text.startsWith("Avery ·") } == true }
                .config[SemanticsActions.OnClick]
                .action!!
                .invoke()
        }
        waitNative(note, "helper popover starts on Let in") { focused(window, w.help.letInForAnHour("Avery")) }
        press(window, KeyEvent.VK_TAB, '\t')
        waitNative(note, "Tab reaches Remove") { focused(window, w.help.remove("Avery")) }
        press(window, KeyEvent.VK_ENTER, '\n')
        waitNative(note, "Remove works in one press") { app.familyHelp.state.value.helpers.isEmpty() }
        val revoked = runCatching { helper.get("/help/homes/$link") }.exceptionOrNull()?.message.orEmpty()
        check(revoked.contains("404"))
        note("PASS native removal revokes helper with 404")
        shot(window, dir, "11b-native-helper-removed.png")
        // Escape carries no character, hence CHAR_UNDEFINED.
        press(window, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)
        waitNative(note, "Escape closes sheet without window shortcuts") { app.familyHelpSheet == null }
        shot(window, dir, "12-native-after-dismiss.png")
    } finally {
        edt { window.dispose() }
    }
}

private fun nodes(window: ComposeWindow): List<SemanticsNode> =
    window.semanticsOwners.flatMap { walk(it.rootSemanticsNode) }

/**
 * Pre-order walk, listing each node before its descendants.
 */
private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)

/**
 * Depth-first search of the AWT tree; shot uses the first layer found.
 */
private fun Component.layers(): List<SkiaLayer> =
    when (this) {
        is SkiaLayer -> listOf(this)
        is Container -> components.orEmpty().flatMap { it.layers() }
        else -> emptyList()
    }

/**
 * invokeAndWait blocks the caller until the block has run on the event dispatch thread.
 */
private fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait { block() }

private fun focused(window: ComposeWindow, text: String): Boolean =
    nodes(window).any {
        // Text must match exactly and sit on the same node that reports Focused.
        it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true &&
            it.config.getOrNull(SemanticsProperties.Focused) == true
    }

// Polls the condition for up to 15 seconds, flushing snapshot changes between checks.
private suspend fun waitNative(log: (String) -> Unit, what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!cond() && System.currentTimeMillis() < end) {
        Snapshot.sendApplyNotifications()
        delay(100)
    }
    // The condition is checked once more after the deadline, so a late success still passes;
    // otherwise an IllegalStateException names the step.
    check(cond()) { "Native window: $what" }
    log("PASS native window $what")
}

// Sends a press and release to the current focus owner, which must belong to the QA window.
private suspend fun press(window: ComposeWindow, code: Int, char: Char) {
    edt {
        val target = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        check(target != null && SwingUtilities.getWindowAncestor(target) == window) {
            "QA window does not own native focus"
        }
        // Each key is sent as a press followed by a release with no modifiers, using the same code
        // and character.
        listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED).forEach { id ->
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(
                target,
                KeyEvent(target, id, System.currentTimeMillis(), 0, code, char),
            )
        }
    }
    // Half a second passes after each key before the next check or press.
    delay(500)
}

private fun shot(window: ComposeWindow, out: File, name: String) {
    edt {
        val layer = window.layers().firstOrNull() ?: error("QA window has no Skia layer")
        // A null screenshot, or no layer at all, fails the run instead of writing an empty file.
        val image = layer.screenshot()?.let { Image.makeFromBitmap(it) } ?: error("QA render surface has no image")
        File(out, name).writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
}

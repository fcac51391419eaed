package tv.lorvizo.mac

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.event.KeyEvent
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

// Drives the rehearsal window: key presses, screenshots, semantics lookups and scrolling.
internal class ProfileDiscoveryRehearsalMain1 {
    /**
     * Focus is requested before every press so the event reaches the window; releaseOnly sends
     * just KEY_RELEASED for a key left down earlier, and holdMs keeps it pressed between the two
     * events.
     */
    private suspend fun key(window: Ref.ObjectRef<ComposeWindow>, windowCreated: Ref.BooleanRef, targetedKeys: Ref.BooleanRef, proof: MutableList<String>, dir: File, code: Int, c: Char = KeyEvent.CHAR_UNDEFINED, holdMs: Long = 0L, modifiers: Int = 0, releaseOnly: Boolean = false) {
        edt { (window.element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")).requestFocus() }; idle(windowCreated, window, 100)
        if (!releaseOnly) dispatch(window, modifiers, code, c, targetedKeys, proof, dir, KeyEvent.KEY_PRESSED)
        if (holdMs > 0) idle(windowCreated, window, holdMs)
        dispatch(window, modifiers, code, c, targetedKeys, proof, dir, KeyEvent.KEY_RELEASED); idle(windowCreated, window, 200)
    }

    /**
     * The 220 ms idle lets the last input render before capture; only the first layer is saved, as
     * name.png in dir.
     */
    private suspend fun shot(windowCreated: Ref.BooleanRef, window: Ref.ObjectRef<ComposeWindow>, dir: File, name: String) {
        idle(windowCreated, window, 220); edt {
            val composeWindow = window.element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")
            val layer = layers(composeWindow).first(); val bitmap = requireNotNull(layer.screenshot())
            dir.resolve("$name.png").writeBytes(Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        }
    }

    /**
     * Throws NoSuchElementException when no node carries the tag; hasTag is the non-throwing
     * check.
     */
    private fun tag(window: Ref.ObjectRef<ComposeWindow>, value: String): SemanticsNode = nodes(window).first { it.config.getOrNull(SemanticsProperties.TestTag) == value }
    private fun hasTag(window: Ref.ObjectRef<ComposeWindow>, value: String) = nodes(window).any { it.config.getOrNull(SemanticsProperties.TestTag) == value }
    /**
     * Throws through tag when tagValue is absent.
     */
    private fun hasTaggedText(window: Ref.ObjectRef<ComposeWindow>, tagValue: String, text: String) = descendants(tag(window, tagValue)).any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    /**
     * A node without the Focused property counts as unfocused.
     */
    private fun focusedTag(window: Ref.ObjectRef<ComposeWindow>, value: String) = tag(window, value).config.getOrNull(SemanticsProperties.Focused) == true
    private fun hasText(window: Ref.ObjectRef<ComposeWindow>, value: String) = nodes(window).any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == value } }

    private suspend fun scroll(window: Ref.ObjectRef<ComposeWindow>, windowCreated: Ref.BooleanRef, dy: Float, inPreview: Boolean = false) {
        // Takes the last node exposing ScrollBy, so with nested scrollers the later one in
        // traversal order wins; inPreview limits the search to the "profile-preview" subtree, and
        // last throws if nothing there scrolls.
        val node = (if (inPreview) walk(tag(window, "profile-preview")) else nodes(window)).last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        edt { node.config.getOrNull(SemanticsActions.ScrollBy)!!.action!!(0f, dy) }; idle(windowCreated, window, 200)
    }
}

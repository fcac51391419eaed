package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.FrameWindowScope
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import tv.lorvizo.account.Profile
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Column
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.planLabel
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.English
import tv.lorvizo.words.Languages
import tv.lorvizo.words.Words

// Helpers of ProfileDiscoveryRehearsal.main's coroutine block: the composable content
// and the window, keyboard, mouse and state helpers used by the QA run.
// Declared elsewhere in the class:
//   private fun getApp(appDelegate: MutableState<AppState>): AppState
//   private fun setApp(appDelegate: MutableState<AppState>, state: AppState)
//   private fun getFontScale(fontScaleDelegate: MutableFloatState): Float
//   private fun setFontScale(fontScaleDelegate: MutableFloatState, f: Float)
//   private fun note(proof: List<String>, dir: File, message: String)
//   private fun words(node: SemanticsNode): List<String>
//   private fun point(window: Ref.ObjectRef<ComposeWindow>, node: SemanticsNode): Point
//   private fun hasTag(window: Ref.ObjectRef<ComposeWindow>, value: String): Boolean
//   private fun focusedTag(window: Ref.ObjectRef<ComposeWindow>, value: String): Boolean
//   private fun hasText(window: Ref.ObjectRef<ComposeWindow>, value: String): Boolean
//   private fun saveAccount(appDelegate: MutableState<AppState>, saved: Account.Saved)
//   private fun components(c: Component): List<Component>
//   private fun owned(w: Window): List<Window>
//   private fun ScaledContent(focus: FocusRequester, appDelegate: MutableState<AppState>, languageDelegate: State<Words?>)
internal class ProfileDiscoveryRehearsalMainBlock  {

    private companion object {
        @Composable
        private fun WindowContent(
            fontScaleDelegate: MutableFloatState,
            appDelegate: MutableState<AppState>,
            frameScope: FrameWindowScope,
        ) {
            val languageDelegate = Languages.changes.collectAsState()
            val requester = remember { FocusRequester() }
            LaunchedEffect(Unit) { requestFocusOnStart(requester) }
            val viewportDensity = LocalDensity.current
            // Only fontScale is replaced and the real pixel density is kept, so text grows without
            // changing layout sizes. Reading the float state here recomposes the content when the
            // scale changes.
            CompositionLocalProvider(
                LocalDensity provides Density(
                    viewportDensity.density,
                    getFontScale(fontScaleDelegate),
                ),
            ) {
                ScaledContent(requester, appDelegate, languageDelegate)
            }
        }

        private fun openWindow(
            windowRef: Ref.ObjectRef<ComposeWindow>,
            windowCreated: Ref.BooleanRef,
            appDelegate: MutableState<AppState>,
            fontScaleDelegate: MutableFloatState,
        ) {
            windowRef.element = ComposeWindow().apply {
                title = "LorviZo Profiles — isolated native QA"
                setSize(1_280, 900)
                setLocation(60, 40)
                setContent(
                    onPreviewKeyEvent = { previewKeyHandler(appDelegate) },
                ) {
                    WindowContent(fontScaleDelegate, appDelegate, this)
                }
                isVisible = true
                toFront()
                requestFocus()
            }
            // This is set only after the window is shown and focus has been requested.
            windowCreated.element = true
        }

        private fun enlargeForNarrowWindow(
            language: Words,
            windowRef: Ref.ObjectRef<ComposeWindow>,
            fontScaleDelegate: MutableFloatState,
        ) {
            Languages.current = language
            setFontScale(fontScaleDelegate, 1.5f)
            (windowRef.element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized"))
                .setSize(900, 560)
        }

        /**
         * Size, scale and language must match what openWindow sets, so later steps start from the
         * same layout.
         */
        private fun restoreAfterNarrowWindow(
            windowRef: Ref.ObjectRef<ComposeWindow>,
            fontScaleDelegate: MutableFloatState,
        ) {
            Languages.current = English
            setFontScale(fontScaleDelegate, 1f)
            (windowRef.element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized"))
                .setSize(1_280, 900)
        }

        private fun restoreHome(
            local: AppState,
            appDelegate: MutableState<AppState>,
        ) {
            // The new state must be in place first. Otherwise the page write would land on the
            // state being replaced.
            setApp(appDelegate, local)
            getApp(appDelegate).page = Page.Home
        }

        private fun openLiveGroups(
            collapsed: Boolean,
            column: Column,
            channels: List<SourceChannel>,
            appDelegate: MutableState<AppState>,
        ) {
            getApp(appDelegate).page = Page.LiveTv
            getApp(appDelegate).layout.liveGroupsShut = collapsed
            getApp(appDelegate).column = column
            getApp(appDelegate).groupId = "made-up-news"
            // This throws NoSuchElementException if channels is empty.
            getApp(appDelegate).highlighted = channels.first().id
        }

        /**
         * The "groups-live-page" tag is expected exactly when groups are open. The result is true
         * when its presence is the opposite of collapsed.
         */
        private fun groupsMatchCollapsed(
            collapsed: Boolean,
            windowRef: Ref.ObjectRef<ComposeWindow>,
        ): Boolean =
            hasTag(windowRef, "groups-live-page") != collapsed

        private fun enlargeForMediumWindow(
            language: Words,
            windowRef: Ref.ObjectRef<ComposeWindow>,
            fontScaleDelegate: MutableFloatState,
        ) {
            Languages.current = language
            setFontScale(fontScaleDelegate, 1.5f)
            (windowRef.element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized"))
                .setSize(1_024, 620)
        }

        private fun restoreAfterMediumWindow(
            windowRef: Ref.ObjectRef<ComposeWindow>,
            fontScaleDelegate: MutableFloatState,
        ) {
            Languages.current = English
            setFontScale(fontScaleDelegate, 1f)
            (windowRef.element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized"))
                .setSize(1_280, 900)
        }

        private fun signInSaved(
            saved: Account.Saved,
            appDelegate: MutableState<AppState>,
        ) {
            // The account is stored before signedIn runs, so signedIn acts on the state that holds
            // it.
            saveAccount(appDelegate, saved)
            getApp(appDelegate).signedIn()
        }

        /**
         * A profile counts as active only once the picker is closed and the account points at that
         * profile.
         */
        private fun isProfileActive(
            profile: Profile,
            appDelegate: MutableState<AppState>,
        ): Boolean =
            !getApp(appDelegate).whosWatching &&
                getApp(appDelegate).account.profileId == profile.id

        /**
         * Both the plan label and the profile name must be on screen.
         */
        private fun isAccountShown(
            saved: Account.Saved,
            profile: Profile,
            windowRef: Ref.ObjectRef<ComposeWindow>,
        ): Boolean =
            hasText(windowRef, planLabel(saved.me)) &&
                hasText(windowRef, profile.name)

        private fun dispatchKey(
            windowRef: Ref.ObjectRef<ComposeWindow>,
            id: Int,
            modifiers: Int,
            code: Int,
            char: Char,
            targetedKeys: Ref.BooleanRef,
            proof: List<String>,
            dir: File,
        ) {
            var focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
            val window = windowRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")
            if (focus == null) {
                // Without OS focus, target the last component of the QA window that listens for keys
                focus = owned(window)
                    .flatMap { components(it) }
                    .lastOrNull { it.keyListeners.isNotEmpty() }
                    ?.also {
                        // The flag makes the LIMIT note appear once per run, even when many keys
                        // are sent without OS focus.
                        if (!targetedKeys.element) {
                            note(
                                proof,
                                dir,
                                "LIMIT OS focus unavailable while host locked; AWT events target only this QA window or its owned popup",
                            )
                        }
                        targetedKeys.element = true
                    }
                // If no component listens for keys, this throws IllegalStateException rather than
                // dropping the key.
                checkNotNull(focus) { "No key receiver in own QA window" }
            }
            // Walk from the receiver's window up its owner chain. The key is sent only if that
            // chain reaches the QA window, so another program's focused window fails the check
            // below. A receiver with no window ancestor gives an empty chain and also fails.
            val owner = generateSequence<Window>(SwingUtilities.getWindowAncestor(focus)) {
                it.owner
            }.firstOrNull { it === window }
            check(owner === window)
            // redispatchEvent hands the event straight to the receiver, so the focus manager does
            // not retarget it again.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(
                focus,
                KeyEvent(focus, id, System.currentTimeMillis(), modifiers, code, char),
            )
        }

        private fun describeNode(node: SemanticsNode): CharSequence =
            "${node.boundsInRoot} tag=${node.config.getOrNull(SemanticsProperties.TestTag)} ${words(node)}"

        private fun dispatchMouse(
            node: SemanticsNode,
            windowRef: Ref.ObjectRef<ComposeWindow>,
            id: Int,
            button: Int,
            deltaX: Int,
        ) {
            // translate moves the returned Point in place, so deltaX shifts the hit horizontally
            // only.
            val at = point(windowRef, node).also { it.translate(deltaX, 0) }
            val window = windowRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")
            // This is null when the point lies outside the content pane. The pane itself then
            // takes the event, and the check below still requires it to belong to this window.
            val target = SwingUtilities.getDeepestComponentAt(window.contentPane, at.x, at.y)
                ?: window.contentPane
            check(SwingUtilities.getWindowAncestor(target) === window)
            // MouseEvent coordinates are relative to their source, so the point moves from
            // content-pane space into the target's space. For example, (100, 50) over a target
            // placed at (20, 10) becomes (80, 40).
            val point = SwingUtilities.convertPoint(window.contentPane, at, target)
            // Only a press carries a button-down mask. Release and click events get 0. Every
            // button except BUTTON3 is reported as BUTTON1.
            val modifiers = when {
                id != MouseEvent.MOUSE_PRESSED -> 0
                button == MouseEvent.BUTTON3 -> MouseEvent.BUTTON3_DOWN_MASK
                else -> MouseEvent.BUTTON1_DOWN_MASK
            }
            target.dispatchEvent(
                MouseEvent(
                    target,
                    id,
                    System.currentTimeMillis(),
                    modifiers,
                    point.x,
                    point.y,
                    1,
                    false,
                    button,
                ),
            )
        }

        /**
         * Escape succeeded only if the preview closed and focus landed on the given tag.
         */
        private fun isEscapedTo(
            tag: String,
            appDelegate: MutableState<AppState>,
            windowRef: Ref.ObjectRef<ComposeWindow>,
        ): Boolean =
            !getApp(appDelegate).profilePreviewOpen &&
                focusedTag(windowRef, tag)
    }
}

package tv.lorvizo.mac

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.SwingUtilities
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skiko.SkiaLayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.Words

internal class ProfileDiscoveryRehearsalMain : SuspendLambda, Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private lateinit var args: Array<String>

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Each invocation gets a fresh instance that carries the same args.
        return ProfileDiscoveryRehearsalMain(args, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        return (create(scope, completion) as ProfileDiscoveryRehearsalMain).invokeSuspend(Unit)
    }

    companion object {
        private fun collectNodes(node: SemanticsNode): List<SemanticsNode> {
            return listOf(node) + node.children.flatMap { collectNodes(it) }
        }

        private fun redrawAll(c: Component) {
            if (c is SkiaLayer) {
                c.needRedraw()
            }
            (c as? Container)?.components?.forEach { redrawAll(it) }
        }

        private fun flattenComponents(c: Component): List<Component> {
            return listOf(c) + ((c as? Container)?.components?.flatMap { flattenComponents(it) } ?: emptyList())
        }

        /**
         * The given window is always included, even when hidden. Hidden owned windows are skipped
         * along with everything they own.
         */
        private fun ownedShowingWindows(w: Window): List<Window> {
            return listOf(w) + w.ownedWindows.filter { it.isShowing }.flatMap { ownedShowingWindows(it) }
        }

        private fun dispatchKey(
            window: Ref.ObjectRef<ComposeWindow>,
            modifiers: Int,
            code: Int,
            char: Char,
            targetedKeys: Ref.BooleanRef,
            proof: List<String>,
            dir: File,
            id: Int
        ) {
            runOnEdt {
                dispatchKeyOnWindow(window, id, modifiers, code, char, targetedKeys, proof, dir)
            }
        }

        /**
         * Stops descending at the first SkiaLayer on each branch, unlike redrawAll, which visits
         * every component.
         */
        private fun findSkiaLayers(c: Component): List<SkiaLayer> {
            return if (c is SkiaLayer) {
                listOf(c)
            } else {
                (c as? Container)?.components?.flatMap { findSkiaLayers(it) } ?: emptyList()
            }
        }

        private fun collectDescendants(node: SemanticsNode): List<SemanticsNode> {
            return listOf(node) + node.children.flatMap { collectDescendants(it) }
        }

        private fun collectScrollNodes(node: SemanticsNode): List<SemanticsNode> {
            return listOf(node) + node.children.flatMap { collectScrollNodes(it) }
        }

        private fun languageOf(languageDelegate: State<Words>): Words {
            return languageDelegate.value
        }

        private fun makeAppState(
            job: CompletableJob,
            player: VideoEngine,
            api: String,
            apps: MutableList<AppState>,
            config: SourceConfig,
            dir: File
        ): AppState {
            // The state's coroutines run on Dispatchers.Default under job, so cancelling job
            // cancels them. Logs go to the Logs folder inside dir.
            val state = AppState(
                MacPlatform,
                CoroutineScope(job + Dispatchers.Default),
                EventLog(dir.resolve("Logs")),
                player,
                Local(dir),
                config,
                true,
                api
            )
            // Set before the state is registered in apps and returned.
            state.prefs.controlsNoteSeen = true
            apps.add(state)
            return state
        }

        internal fun appOf(appDelegate: MutableState<AppState>): AppState {
            return appDelegate.value
        }

        private fun setApp(appDelegate: MutableState<AppState>, state: AppState) {
            appDelegate.value = state
        }

        private fun fontScaleOf(fontScaleDelegate: MutableFloatState): Float {
            return fontScaleDelegate.floatValue
        }

        private fun setFontScale(fontScaleDelegate: MutableFloatState, f: Float) {
            fontScaleDelegate.floatValue = f
        }

        /**
         * Rewrites checks.txt in full on every call, so the file always holds every note so far,
         * even if the run stops early.
         */
        private fun note(proof: MutableList<String>, dir: File, message: String) {
            proof.add(message)
            val s = "profiles: " + message
            println(s)
            dir.resolve("checks.txt").writeText(proof.joinToString("\n") + "\n")
        }

        /**
         * Blocks the calling thread until the action has run on the Swing event thread. It must
         * not be called from that thread, where invokeAndWait throws. Any throwable, including an
         * interrupt while waiting, is passed through rethrow.
         */
        private fun runOnEdt(action: () -> Unit) {
            try {
                SwingUtilities.invokeAndWait { action() }
            } catch (undeclared: Throwable) {
                throw rethrow(undeclared)
            }
        }

        /**
         * A null window fails the same way an unset lateinit would. The unmerged tree lists every
         * node separately, and nodes from all semantics owners of the window are included.
         */
        private fun allNodes(window: Ref.ObjectRef<ComposeWindow>): List<SemanticsNode> {
            val window1 = window.element
                ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")
            return window1.semanticsOwners.flatMap { owner: SemanticsOwner ->
                collectNodes(owner.unmergedRootSemanticsNode)
            }
        }

        /**
         * Pre-order: the node's Text entries, then its content descriptions, then the same for
         * each child. A node with neither property adds nothing.
         */
        private fun wordsOf(node: SemanticsNode): List<String> {
            val text = node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()
            val own: List<String> = text.map { it.text } +
                (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
            return own + node.children.flatMap { wordsOf(it) }
        }
    }
}

/*
 * Runs a scripted end-to-end pass over profile choice in a real Compose desktop window: a local
 * HTTP server serves the playlist, an AppState is built on a fresh data folder, and the window is
 * then driven with synthetic AWT mouse and key events while the Compose semantics tree is polled
 * for expected text, tags, focus and click actions. Every check goes through until, which keeps
 * calling idle to flush snapshot changes and repaint, then records a PASS line through note into
 * checks.txt, and shot saves PNGs of the Skia layer. The window, its created flag and the
 * key-target flag live in Ref holders so that the suspend driver and the lambdas run on the Swing
 * event thread share them, and window and app-state changes are sent through edt. The shown
 * AppState sits in a MutableState, so swapping it recomposes App around the new instance.
 */
package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skiko.SkiaLayer
import tv.lorvizo.account.Me
import tv.lorvizo.account.Profile
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Column
import tv.lorvizo.screens.ui.GroupBrowserState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.planLabel
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.English
import tv.lorvizo.words.Languages
import tv.lorvizo.words.Words

// Helpers that find clickable nodes in the window's semantics tree, wait for the UI
// to settle or for a condition, map node bounds to window points, and send
// synthetic mouse clicks.
object ProfileDiscoveryRehearsal {
    /**
     * runBlocking holds the main thread until the rehearsal finishes; runRehearsal ends in
     * exitProcess, so the process ends inside this block.
     */
    @JvmStatic fun main(args: Array<String>) {
        runBlocking { runRehearsal(args) }
    }

    /** The rehearsal's own playlist, made up and served on this Mac: three groups, channels that never open. */
    private val MADE_UP = "#EXTM3U\n" + listOf("made-up-news" to "News", "made-up-sport" to "Sport", "made-up-films" to "Films")
        .flatMap { (group, name) -> (1..4).map { n -> "#EXTINF:-1 group-title=\"$group\",Made-up $name $n\nhttp://127.0.0.1:9/never-opened?$group-$n\n" } }
        .joinToString("")

    /**
     * The profiles found and used in a real window (under Xvfb where there is no display), isolated: a made-up
     * playlist served here, and an account kept in the app alone (its service, a dead address, is never
     * reached). Who's watching picks Ben; the sidebar shows him and the plan; Live TV's groups shut and open;
     * the profiles' preview opens over Live TV, keeps its keys and scrolling from what is behind, gives the keys
     * back on Esc and switches to Ana; a narrow and a medium window at 1.5× type still show them; a new start
     * on the same data draws Home. [args]: the folder for `checks.txt` and the pictures (default
     * `profile-discovery`). Ends the process, 1 when a check failed.
     */
    private suspend fun runRehearsal(args: Array<String>) {
        // The default name resolves against the working directory; mkdirs creates the folder and
        // does nothing if it already exists.
        val dir = File(args.firstOrNull() ?: "profile-discovery").absoluteFile.apply { mkdirs() }
        // Holds every noted line in order; note rewrites checks.txt from this whole list on each
        // call, so the file always matches the run so far.
        val proof = mutableListOf<String>()
        val window = Ref.ObjectRef<ComposeWindow>()
        // Stays false until openWindow has shown the window; idle reads it so that it does not
        // touch the window before then.
        val windowCreated = Ref.BooleanRef()
        // Set once keys have had to be aimed at a fallback component, so the LIMIT line is noted
        // only once per run.
        val targetedKeys = Ref.BooleanRef()
        // Every AppState scope and the opens collector are children of this job, so the single
        // cancel in finally stops them all; a supervisor keeps one failing child from cancelling
        // the rest.
        val job = SupervisorJob()
        // Every AppState made here is recorded, including the first one after it is replaced, so
        // finally can release each of them.
        val apps = mutableListOf<AppState>()
        val server = servedList(MADE_UP)
        // The URL takes the port the server actually bound, so the config follows whatever port
        // servedList chose.
        val config = SourceConfig.M3u("http://127.0.0.1:${server.address.port}/list.m3u")
        val api = "http://127.0.0.1:9/api/v1"
        // Deleting the folder first means each run starts with no saved account or preferences;
        // the second AppState later reuses this same folder to stand for a restart.
        val data = File(dir, "data").apply { deleteRecursively() }
        // The current AppState; App, KeyForwarder and every check read it through this delegate,
        // and restoreHome replaces it.
        val appDelegate = mutableStateOf(makeAppState(job, VlcPlayer(), api, apps, config, data))
        // Read inside WindowContent to build the Density, so writing it rescales text on the next
        // composition.
        val fontScale = mutableFloatStateOf(1f)
        // Streams opened, whatever app is shown: nothing behind the preview may open one.
        val opens = AtomicInteger()
        CoroutineScope(job + Dispatchers.Default).launch {
            // snapshotFlow emits again whenever the delegate holds a new app, and collectLatest
            // drops the old app's status stream, so only the shown app's Opening states are
            // counted. behind includes this count, so any stream opened while the preview is up
            // makes the comparison fail.
            snapshotFlow { getApp(appDelegate) }.collectLatest { a -> a.live.status.collect { if (it is LiveSession.Status.Opening) opens.incrementAndGet() } }
        }
        // Binds the shared run state so each step gives only a message and a condition; it
        // suspends until the condition holds or 25 seconds pass.
        suspend fun check(what: String, condition: () -> Boolean) = until(dir, windowCreated, window, appDelegate, proof, what, condition)
        // Becomes true when anything in the block throws, including the IllegalStateException a
        // timed-out check raises.
        val failed = try {
            // The window has to exist before the first check, because until reads its semantics on
            // a timeout and the conditions read it too.
            edt { openWindow(window, windowCreated, appDelegate, fontScale) }
            // Waiting for Ready here is what the later cast to Catalog.State.Ready relies on.
            check("the made-up playlist is ready") { getApp(appDelegate).catalog.state.value is Catalog.State.Ready }
            val ana = Profile("p-ana", "Ana")
            val ben = Profile("p-ben", "Ben")
            // Three profiles, one of them Kids; the preview check looks for the Kids name inside
            // the preview.
            val saved = Account.Saved("isolated", Me("profiles@lorvizo.test", "founder"), profiles = listOf(ana, ben, Profile("p-kids", "Kids", kids = true)))
            edt { signInSaved(saved, appDelegate) }
            check("Who's watching? asks") { getApp(appDelegate).whosWatching && hasText(window, "Who's watching?") }
            shot(windowCreated, window, dir, "01-whos-watching")
            // action matches a clickable node labelled Ben, or an unlabelled one whose only text
            // in its whole subtree is Ben.
            click(window, windowCreated, action(window, "Ben"), false)
            check("Ben is watching") { isProfileActive(ben, appDelegate) }
            check("the sidebar shows Ben and the plan") { isAccountShown(saved, ben, window) }
            // The first of these channels is the one openLiveGroups highlights.
            val channels = (getApp(appDelegate).catalog.state.value as Catalog.State.Ready).channels
            // Shut runs first and open second, so Live TV is left with its groups open, which the
            // later narrow and medium checks expect.
            for (collapsed in listOf(true, false)) {
                edt { openLiveGroups(collapsed, Column.Channels, channels, appDelegate) }
                check("Live TV's groups ${if (collapsed) "shut" else "open"}") { groupsMatchCollapsed(collapsed, window) }
            }
            shot(windowCreated, window, dir, "02-live-tv-as-ben")
            // A snapshot of Live TV's state and the open count taken before the preview opens;
            // List equality compares it element by element with the one taken afterwards.
            val before = behind(getApp(appDelegate).groupBrowser, opens, appDelegate)
            // The Profiles action must also contain Ben in its subtree's text, which picks the
            // control showing the profile now watching.
            click(window, windowCreated, action(window, "Profiles", "Ben"), false)
            check("the profiles' preview opens over Live TV") { getApp(appDelegate).profilePreviewOpen && hasTaggedText(window, "profile-preview", "Kids") }
            // Down, Left, a typed digit and a scroll are sent into the preview; had any reached
            // Live TV, the cursor, column, highlight or typedNumber in behind would differ.
            key(window, windowCreated, targetedKeys, proof, dir, KeyEvent.VK_DOWN)
            key(window, windowCreated, targetedKeys, proof, dir, KeyEvent.VK_LEFT)
            key(window, windowCreated, targetedKeys, proof, dir, KeyEvent.VK_5, '5')
            scroll(window, windowCreated, 120f, inPreview = true)
            shot(windowCreated, window, dir, "03-profiles-preview")
            check("keys and scrolling in the preview leave Live TV as it was") { behind(getApp(appDelegate).groupBrowser, opens, appDelegate) == before }
            // Esc must both close the preview and leave the node tagged profile-chip focused.
            escapeTo(window, windowCreated, targetedKeys, proof, dir, appDelegate, "profile-chip")
            click(window, windowCreated, action(window, "Profiles", "Ben"), false)
            click(window, windowCreated, action(window, "Watch as Ana"), false)
            check("Watch as Ana switches, and the sidebar says so") { isProfileActive(ana, appDelegate) && isAccountShown(saved, ana, window) }
            // Applies the last entry of Languages.all together with 1.5× type and a 900 by 560
            // window.
            edt { enlargeForNarrowWindow(Languages.all.last(), window, fontScale) }
            check("a narrow window at 1.5× type still shows Ana, the plan and the groups") { isAccountShown(saved, ana, window) && groupsMatchCollapsed(false, window) }
            shot(windowCreated, window, dir, "04-narrow")
            // Returning to English, 1× and 1280 by 900 gives the medium layout the same starting
            // point as the narrow one.
            edt { restoreAfterNarrowWindow(window, fontScale) }
            edt { enlargeForMediumWindow(Languages.all.last(), window, fontScale) }
            check("a medium window at 1.5× type too") { isAccountShown(saved, ana, window) && groupsMatchCollapsed(false, window) }
            shot(windowCreated, window, dir, "05-medium")
            edt { restoreAfterMediumWindow(window, fontScale) }
            // A second AppState on the same data folder and job stands for a new start that reads
            // what the first one saved.
            val next = makeAppState(job, VlcPlayer(), api, apps, config, data)
            edt { restoreHome(next, appDelegate) }
            // Identity rather than equality confirms the delegate now holds this exact instance.
            check("a new start on the same data draws Home, Ana still watching") { getApp(appDelegate) === next && hasText(window, "Home") && isAccountShown(saved, ana, window) }
            note(proof, dir, "done: ${proof.count { it.startsWith("PASS") }} checks passed")
            false
        } catch (e: Throwable) {
            note(proof, dir, "FAIL $e")
            e.printStackTrace()
            true
        } finally {
            // The safe call skips dispose when the window was never made, and each runCatching
            // keeps one failing cleanup step from skipping the ones after it.
            runCatching { edt { window.element?.dispose() } }
            apps.forEach { runCatching { it.release() } }
            job.cancel()
            server.stop(0)
        }
        // Called after try and finally, so cleanup has already run; the exit code is 1 only when a
        // step threw.
        exitProcess(if (failed) 1 else 0)
    }

    // The window is created later; reading it before then fails like an unset lateinit property.
    private fun Ref.ObjectRef<ComposeWindow>.windowValue(): ComposeWindow =
        element ?: throw UninitializedPropertyAccessException("lateinit property window has not been initialized")

    /**
     * Searches the unmerged nodes of every semantics owner in pre-order and returns the first
     * match. A match needs the click label to equal label, or no label with the subtree's words
     * being exactly that one string, a non-null action, a width above 20 in root units, and, when
     * containing is given, one of its words containing that text. On a miss the error lists the
     * distinct click labels present.
     */
    private fun action(
        window: Ref.ObjectRef<ComposeWindow>,
        label: String,
        containing: String? = null,
    ): SemanticsNode {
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

    /**
     * Runs at least one pass, each waiting 40 ms, flushing snapshot apply notifications so state
     * written outside composition reaches the recomposer, then repainting the whole component tree
     * on the event thread. With ms = 200 that is about five passes, more if event-thread work is
     * slow.
     */
    private suspend fun idle(
        windowCreated: Ref.BooleanRef,
        window: Ref.ObjectRef<ComposeWindow>,
        ms: Long = 200,
    ) {
        val end = System.currentTimeMillis() + ms
        do {
            delay(40)
            Snapshot.sendApplyNotifications()
            // windowValue throws before openWindow has run, so repainting waits for the flag.
            if (windowCreated.element) edt {
                fun redraw(c: Component) {
                    c.repaint()
                    if (c is Container) c.components.forEach { redraw(it) }
                }
                redraw(window.windowValue())
            }
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Polls the condition with 80 ms idles until it holds or 25 seconds pass. On a timeout it
     * writes timeout-context.txt with key AppState fields and one line per semantics node giving
     * id, bounds, words and click label, then throws; on success it notes a PASS line.
     */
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
        while (!condition() && System.currentTimeMillis() < end) idle(windowCreated, window, 80)
        if (!condition()) {
            File(dir, "timeout-context.txt").writeText(
                "page=${app.value.page} filled=${app.value.filled} live=${app.value.live.channel?.id} list=${app.value.channelList} layer=${app.value.watchingLayer}\n" +
                    nodes(window).joinToString("\n") { node ->
                        "${node.id} ${node.boundsInRoot} ${words(node)} ${node.config.getOrNull(SemanticsActions.OnClick)?.label}"
                    },
            )
        }
        // This is the standard library check, which throws IllegalStateException with the message;
        // the local check in runRehearsal is not in scope here.
        check(condition()) { "Timed out: $what" }
        note(proof, dir, "PASS $what")
    }

    /**
     * Scales the node's centre from root semantics units to content pane pixels by the ratio of
     * pane size to root bounds, using the first owner's root as the reference. For example, a root
     * 1920 wide over a pane 1280 wide maps a centre x of 960 to 640.
     */
    private fun point(window: Ref.ObjectRef<ComposeWindow>, node: SemanticsNode): Point {
        val root = window.windowValue().semanticsOwners.first().rootSemanticsNode.boundsInRoot
        return Point(
            (node.boundsInRoot.center.x * window.windowValue().contentPane.width / (root.right - root.left)).toInt(),
            (node.boundsInRoot.center.y * window.windowValue().contentPane.height / (root.bottom - root.top)).toInt(),
        )
    }

    /**
     * Builds one MouseEvent at the node's centre, shifted by deltaX, and hands it straight to the
     * deepest Swing component at that point, or to the content pane when none is found. The button
     * mask is set only on a press with a real button, and the click count is 0 for moves and 1 for
     * everything else.
     */
    private fun mouse(
        window: Ref.ObjectRef<ComposeWindow>,
        node: SemanticsNode,
        id: Int,
        button: Int = MouseEvent.NOBUTTON,
        deltaX: Int = 0,
    ) = edt {
        val point = point(window, node)
        val target = SwingUtilities.getDeepestComponentAt(window.windowValue().contentPane, point.x, point.y) ?: window.windowValue().contentPane
        target.dispatchEvent(
            MouseEvent(
                target,
                id,
                System.currentTimeMillis(),
                if (button == MouseEvent.NOBUTTON || id != MouseEvent.MOUSE_PRESSED) 0 else InputEvent.getMaskForButton(button),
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

    /**
     * Sends move, press, an 80 ms wait, release and clicked, then lets the UI settle for 350 ms;
     * secondary swaps in the right button. Each event looks up the node's position again, using
     * the node object captured before the click.
     */
    private suspend fun click(
        window: Ref.ObjectRef<ComposeWindow>,
        windowCreated: Ref.BooleanRef,
        node: SemanticsNode,
        secondary: Boolean,
    ) {
        val button = if (secondary) MouseEvent.BUTTON3 else MouseEvent.BUTTON1
        // The pointer moves onto the node before the press, as it would in a real click.
        mouse(window, node, MouseEvent.MOUSE_MOVED)
        mouse(window, node, MouseEvent.MOUSE_PRESSED, button)
        idle(windowCreated, window, 80)
        mouse(window, node, MouseEvent.MOUSE_RELEASED, button)
        mouse(window, node, MouseEvent.MOUSE_CLICKED, button)
        idle(windowCreated, window, 350)
    }

    /**
     * The wait fails the run if, within 25 seconds, the preview does not close or the tagged node
     * does not gain focus.
     */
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
     * A Kotlin delegated property named saved has a backing field named saved$delegate;
     * getDeclaredField looks only at the account's own runtime class and throws
     * NoSuchFieldException when that field is absent. Passing null clears the stored account.
     */
    private fun saveAccount(appDelegate: MutableState<AppState>, saved: Account.Saved?) {
        // The account keeps its saved value in a private delegate, so it is written through reflection.
        val declaredField = appDelegate.value.account.javaClass
            .getDeclaredField("saved\$delegate")
            .apply { isAccessible = true }
        (declaredField.get(appDelegate.value.account) as MutableState<Account.Saved?>).value = saved
    }

    /**
     * The Box is attached to the requester and made focusable, so it can take keyboard focus.
     * key() drops App's remembered state whenever the AppState instance or the language tag
     * changes, so a replaced app or a new language composes from scratch.
     */
    @Composable
    private fun ScaledContent(
        focus: FocusRequester,
        appDelegate: MutableState<AppState>,
        language: State<Words>,
    ) {
        Box(
            Modifier.fillMaxSize().focusRequester(focus).focusable(),
            contentAlignment = Alignment.TopStart,
        ) {
            key(appDelegate.value, language.value.tag) { App(appDelegate.value) {} }
        }
    }

    /**
     * The caller passes the group browser of the app current at call time; opens is read last, so
     * a stream opened at any point is caught in the count.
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

    /**
     * Pre-order: each node comes before its descendants.
     */
    private fun collectNodes(node: SemanticsNode): List<SemanticsNode> {
        return listOf(node) + node.children.flatMap { collectNodes(it) }
    }

    private fun redrawAll(c: Component) {
        if (c is SkiaLayer) {
            c.needRedraw()
        }
        (c as? Container)?.components?.forEach { redrawAll(it) }
    }

    /**
     * Pre-order walk of the AWT hierarchy, so later entries are deeper or later siblings.
     */
    private fun components(c: Component): List<Component> {
        return listOf(c) + ((c as? Container)?.components?.flatMap { components(it) } ?: emptyList())
    }

    /**
     * The window plus every showing owned window, such as popups, followed recursively.
     */
    private fun owned(w: Window): List<Window> {
        return listOf(w) + w.ownedWindows.filter { it.isShowing }.flatMap { owned(it) }
    }

    /**
     * Moves key delivery onto the event thread, since it reads the focus owner and redispatches
     * there.
     */
    private fun dispatch(
        window: Ref.ObjectRef<ComposeWindow>,
        modifiers: Int,
        code: Int,
        char: Char,
        targetedKeys: Ref.BooleanRef,
        proof: MutableList<String>,
        dir: File,
        id: Int
    ) {
        edt {
            dispatchKeyOnWindow(window, id, modifiers, code, char, targetedKeys, proof, dir)
        }
    }

    /**
     * Does not descend into a SkiaLayer once found; shot uses the first layer in this order.
     */
    private fun layers(c: Component): List<SkiaLayer> {
        return if (c is SkiaLayer) {
            listOf(c)
        } else {
            (c as? Container)?.components?.flatMap { layers(it) } ?: emptyList()
        }
    }

    private fun languageOf(languageDelegate: State<Words>): Words {
        return languageDelegate.value
    }

    /**
     * Each app gets its own scope under the shared job, logs under Logs in the data folder, and
     * storage on that folder. Every instance is added to apps before it is returned, so finally
     * releases it too.
     */
    private fun makeAppState(
        job: CompletableJob,
        player: VideoEngine,
        api: String,
        apps: MutableList<AppState>,
        config: SourceConfig,
        dir: File
    ): AppState {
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
        // Set on every instance before it is shown.
        state.prefs.controlsNoteSeen = true
        apps.add(state)
        return state
    }

    internal fun getApp(appDelegate: MutableState<AppState>): AppState {
        return appDelegate.value
    }

    private fun setApp(appDelegate: MutableState<AppState>, state: AppState) {
        appDelegate.value = state
    }

    private fun getFontScale(fontScaleDelegate: MutableFloatState): Float {
        return fontScaleDelegate.floatValue
    }

    private fun setFontScale(fontScaleDelegate: MutableFloatState, f: Float) {
        fontScaleDelegate.floatValue = f
    }

    /**
     * Only standard output gets the profiles prefix; checks.txt holds the raw messages, one per
     * line.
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
     * interrupt while waiting, is thrown on as it is.
     */
    private fun edt(action: () -> Unit) {
        try {
            SwingUtilities.invokeAndWait { action() }
        } catch (undeclared: Throwable) {
            throw undeclared
        }
    }

    /**
     * Covers every semantics owner of the window, and the unmerged tree keeps the children of
     * merged controls reachable on their own.
     */
    private fun nodes(window: Ref.ObjectRef<ComposeWindow>): List<SemanticsNode> {
        return window.windowValue().semanticsOwners.flatMap { owner: SemanticsOwner ->
            collectNodes(owner.unmergedRootSemanticsNode)
        }
    }

    /**
     * Collects text and content descriptions of the node and then of all its descendants
     * depth-first, so a button's words include its children's labels.
     */
    private fun words(node: SemanticsNode): List<String> {
        val text = node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()
        val own: List<String> = text.map { it.text } +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        return own + node.children.flatMap { words(it) }
    }

    // Drives the rehearsal window: key presses, screenshots, semantics lookups and scrolling.
    private suspend fun key(window: Ref.ObjectRef<ComposeWindow>, windowCreated: Ref.BooleanRef, targetedKeys: Ref.BooleanRef, proof: MutableList<String>, dir: File, code: Int, c: Char = KeyEvent.CHAR_UNDEFINED, holdMs: Long = 0L, modifiers: Int = 0, releaseOnly: Boolean = false) {
        // Focusing the window and waiting 100 ms lets the focus owner settle before
        // dispatchKeyOnWindow reads it.
        edt { window.windowValue().requestFocus() }; idle(windowCreated, window, 100)
        // Only pressed and released events are sent, with no KEY_TYPED; releaseOnly skips the
        // press, and holdMs waits between press and release like a held key.
        if (!releaseOnly) dispatch(window, modifiers, code, c, targetedKeys, proof, dir, KeyEvent.KEY_PRESSED)
        if (holdMs > 0) idle(windowCreated, window, holdMs)
        dispatch(window, modifiers, code, c, targetedKeys, proof, dir, KeyEvent.KEY_RELEASED); idle(windowCreated, window, 200)
    }

    /**
     * After a 220 ms settle it screenshots the first SkiaLayer on the event thread and writes
     * name.png; a null screenshot fails the run through requireNotNull.
     */
    private suspend fun shot(windowCreated: Ref.BooleanRef, window: Ref.ObjectRef<ComposeWindow>, dir: File, name: String) {
        idle(windowCreated, window, 220); edt {
            val composeWindow = window.windowValue()
            val layer = layers(composeWindow).first(); val bitmap = requireNotNull(layer.screenshot())
            dir.resolve("$name.png").writeBytes(Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        }
    }

    /**
     * tag throws NoSuchElementException when no node carries the tag, while hasTag returns false;
     * hasTaggedText and focusedTag both go through tag.
     */
    private fun tag(window: Ref.ObjectRef<ComposeWindow>, value: String): SemanticsNode = nodes(window).first { it.config.getOrNull(SemanticsProperties.TestTag) == value }
    private fun hasTag(window: Ref.ObjectRef<ComposeWindow>, value: String) = nodes(window).any { it.config.getOrNull(SemanticsProperties.TestTag) == value }
    private fun hasTaggedText(window: Ref.ObjectRef<ComposeWindow>, tagValue: String, text: String) = collectNodes(tag(window, tagValue)).any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    private fun focusedTag(window: Ref.ObjectRef<ComposeWindow>, value: String) = tag(window, value).config.getOrNull(SemanticsProperties.Focused) == true
    /**
     * Matches whole text values exactly, not substrings.
     */
    private fun hasText(window: Ref.ObjectRef<ComposeWindow>, value: String) = nodes(window).any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == value } }

    private suspend fun scroll(window: Ref.ObjectRef<ComposeWindow>, windowCreated: Ref.BooleanRef, dy: Float, inPreview: Boolean = false) {
        // Takes the last scrollable node in pre-order, within the preview's subtree when inPreview
        // and otherwise across the window.
        val node = (if (inPreview) collectNodes(tag(window, "profile-preview")) else nodes(window)).last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        // Calls the semantics ScrollBy action directly with dy on the vertical axis, not a wheel
        // event.
        edt { node.config.getOrNull(SemanticsActions.ScrollBy)!!.action!!(0f, dy) }; idle(windowCreated, window, 200)
    }

    // Helpers of ProfileDiscoveryRehearsal.main's coroutine block: the composable content
    // and the window, keyboard, mouse and state helpers used by the QA run.
    @Composable
    private fun WindowContent(
        fontScaleDelegate: MutableFloatState,
        appDelegate: MutableState<AppState>,
        frameScope: FrameWindowScope,
    ) {
        // Collecting Languages.changes makes a language switch recompose the content, whose key()
        // then rebuilds App.
        val languageDelegate = Languages.changes.collectAsState()
        val requester = remember { FocusRequester() }
        // Runs once, when the content first enters composition.
        LaunchedEffect(Unit) { focusOnStart(requester) }
        val viewportDensity = LocalDensity.current
        // Keeps the window's pixel density but replaces its font scale; reading the float state
        // here subscribes the composition, so setFontScale triggers recomposition.
        CompositionLocalProvider(
            LocalDensity provides Density(
                viewportDensity.density,
                getFontScale(fontScaleDelegate),
            ),
        ) {
            ScaledContent(requester, appDelegate, languageDelegate)
        }
    }

    /**
     * Runs on the event thread through edt. KeyForwarder receives every key as a preview event,
     * before focused composables, and consumes it when AppState.onKey returns true.
     */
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
                onPreviewKeyEvent = KeyForwarder(appDelegate),
            ) {
                WindowContent(fontScaleDelegate, appDelegate, this)
            }
            isVisible = true
            toFront()
            requestFocus()
        }
        // Set only after the window is visible, so idle starts repainting from then on.
        windowCreated.element = true
    }

    private fun enlargeForNarrowWindow(
        language: Words,
        windowRef: Ref.ObjectRef<ComposeWindow>,
        fontScaleDelegate: MutableFloatState,
    ) {
        // Switches the language, raises type to 1.5× and shrinks the window to 900 by 560;
        // WindowContent and ScaledContent recompose from these changes.
        Languages.current = language
        setFontScale(fontScaleDelegate, 1.5f)
        windowRef.windowValue()
            .setSize(900, 560)
    }

    private fun restoreAfterNarrowWindow(
        windowRef: Ref.ObjectRef<ComposeWindow>,
        fontScaleDelegate: MutableFloatState,
    ) {
        Languages.current = English
        setFontScale(fontScaleDelegate, 1f)
        windowRef.windowValue()
            .setSize(1_280, 900)
    }

    private fun restoreHome(
        local: AppState,
        appDelegate: MutableState<AppState>,
    ) {
        // The new instance goes in first, so the Home page is set on the app now shown.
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
        // This id matches the first group-title in the made-up playlist.
        getApp(appDelegate).groupId = "made-up-news"
        getApp(appDelegate).highlighted = channels.first().id
    }

    /**
     * Open groups must show the tagged page and shut ones must hide it. For collapsed true and the
     * tag absent, false differs from true, so the result is true.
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
        windowRef.windowValue()
            .setSize(1_024, 620)
    }

    private fun restoreAfterMediumWindow(
        windowRef: Ref.ObjectRef<ComposeWindow>,
        fontScaleDelegate: MutableFloatState,
    ) {
        Languages.current = English
        setFontScale(fontScaleDelegate, 1f)
        windowRef.windowValue()
            .setSize(1_280, 900)
    }

    private fun signInSaved(
        saved: Account.Saved,
        appDelegate: MutableState<AppState>,
    ) {
        // The account is written before signedIn runs, so signedIn finds it in place.
        saveAccount(appDelegate, saved)
        getApp(appDelegate).signedIn()
    }

    /**
     * Needs the picker closed as well as the account's profile id matching.
     */
    private fun isProfileActive(
        profile: Profile,
        appDelegate: MutableState<AppState>,
    ): Boolean =
        !getApp(appDelegate).whosWatching &&
            getApp(appDelegate).account.profileId == profile.id

    /**
     * Both the plan label and the profile name must appear somewhere in the window as exact text;
     * they need not sit in the same region.
     */
    private fun isAccountShown(
        saved: Account.Saved,
        profile: Profile,
        windowRef: Ref.ObjectRef<ComposeWindow>,
    ): Boolean =
        hasText(windowRef, planLabel(saved.me)) &&
            hasText(windowRef, profile.name)

    private fun dispatchKeyOnWindow(
        windowRef: Ref.ObjectRef<ComposeWindow>,
        id: Int,
        modifiers: Int,
        code: Int,
        char: Char,
        targetedKeys: Ref.BooleanRef,
        proof: MutableList<String>,
        dir: File,
    ) {
        // When there is no focus owner or only the frame itself has it, the last component with
        // key listeners across this window and its showing owned windows is used instead. Either
        // way the target must belong to this window, directly or through a chain of owners, or
        // check throws. redispatchEvent delivers the event without passing it through the focus
        // manager's dispatchers again.
        var focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        val window = windowRef.windowValue()
        if (focus == null || focus === window) {
            // Without OS focus, target the last component of the QA window that listens for keys
            focus = owned(window)
                .flatMap { components(it) }
                .lastOrNull { it.keyListeners.isNotEmpty() }
                ?.also {
                    if (!targetedKeys.element) {
                        note(
                            proof,
                            dir,
                            "LIMIT OS focus unavailable while host locked; AWT events target only this QA window or its owned popup",
                        )
                    }
                    targetedKeys.element = true
                }
            checkNotNull(focus) { "No key receiver in own QA window" }
        }
        // Walks from the target's window up its chain of owners; finding nothing identical to this
        // window leaves owner null and fails the check below.
        val owner = generateSequence<Window>(SwingUtilities.getWindowAncestor(focus)) {
            it.owner
        }.firstOrNull { it === window }
        check(owner === window)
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
        val at = point(windowRef, node).also { it.translate(deltaX, 0) }
        val window = windowRef.windowValue()
        val target = SwingUtilities.getDeepestComponentAt(window.contentPane, at.x, at.y)
            ?: window.contentPane
        check(SwingUtilities.getWindowAncestor(target) === window)
        val point = SwingUtilities.convertPoint(window.contentPane, at, target)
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
     * The preview flag is tested first, so tag, which throws when the node is missing, is reached
     * only once the preview has closed.
     */
    private fun escapeRestored(
        tag: String,
        appDelegate: MutableState<AppState>,
        windowRef: Ref.ObjectRef<ComposeWindow>,
    ): Boolean =
        !getApp(appDelegate).profilePreviewOpen &&
            focusedTag(windowRef, tag)
}

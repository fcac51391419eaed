/*
 * Runs a scripted end-to-end pass over the Home screen and stops at the first broken check.
 * homeStartDrive first picks a mode from its three arguments. It then hands one AppState to
 * homeStartNativeDrive, which drives the channel picker in a real window. Next it either logs in
 * to a server or installs hub assets, and isolates Home. After that it steps through lock, unlock,
 * download, ready-page and playback checks. The AppState, Punchcard.visual and the shot counter
 * are shared by all the nested helpers, so the order of calls decides what each check sees. Notes
 * and frames are written into dir as the run goes.
 */
package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.io.File

import javax.swing.SwingUtilities

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skiko.SkiaLayer

import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.TextEntry
import tv.lorvizo.screens.ui.*
import tv.lorvizo.words.w

/**
 * runBlocking keeps the calling thread blocked, so the suspending native drive finishes before any
 * of the later steps start.
 */
fun homeStartDrive(dir: File, server: String, noGuide: String?, api: String?) = runBlocking {
    val baseUrl = server.trim().trimEnd('/')
    // The branches are tried in order, so a server wins over noGuide, and noGuide wins over api;
    // passing both a server and api gives "server".
    val mode = when {
        baseUrl.isNotBlank() -> "server"
        !noGuide.isNullOrBlank() -> "no-guide"
        !api.isNullOrBlank() -> "api"
        else -> "missing"
    }
    // If none of the three arguments is given, the run stops before any state is built.
    if (mode == "missing") fail("HOME-START: use --server, --no-guide-server, or --api")
    // This property is set before the AppState below is constructed.
    System.setProperty(Settings.KEY_HOME, "")

    val state = AppState()
    val notes = StringBuilder()
    // The whole file is rewritten on every call, so it always holds every line logged so far, even
    // when a later check throws. The directory is created first, and later file writes depend on
    // that.
    fun note(line: String) {
        println(line)
        notes.appendLine(line)
        File(dir.apply { mkdirs() }, "homestart-notes.txt").writeText(notes.toString())
    }
    note("== HomeStart isolated physics contract ==")
    // The native picker drive runs first, on the same state, before any login or asset selection.
    homeStartNativeDrive(state, dir) { note("native $it") }

    if (mode == "server") {
        state.serverText = baseUrl
        state.login()
        // Server mode waits up to 120 s for login to leave the app ready on Setup.
        waitUntil("first-run server login reaches setup", timeoutMs = 120_000) {
            state.ready && state.page == Page.Setup
        }
    } else {
        // The asset is looked up by exact label and fails if absent. The wait then re-reads it by
        // id until the state is no longer busy and that entry reports installed.
        fun selectAsset(label: String) {
            val item = state.hubAssets.firstOrNull { it.label == label }
                ?: fail("HOME-START: missing $label")
            state.onSelectHubAsset(item.id)
            waitUntil("$label selection $mode") {
                !state.busy && state.hubAssets.firstOrNull { it.id == item.id }?.installed == true
            }
        }
        state.targetDevice = Backends.darwinDevice(64)
        note("seed hardware target ${state.targetDevice.processor} / ${state.targetDevice.ramGb}G")
        if (mode == "no-guide") {
            // no-guide mode sets only the selected source; api mode below instead sets a custom
            // server and clears the approved model list.
            state.selectedHuggingSource = HuggingSource.from(HuggingServer.Custom, noGuide)
        } else {
            state.huggingServer = HuggingServer.Custom
            state.huggingCustom = api
            state.piperApprovedModels.clear()
        }
        state.onRefreshHubModels()
        // Either catalogue counts as loaded once any asset id starts with "backend:" followed by
        // the Mlx backend id.
        waitUntil(if (mode == "no-guide") "local no-Guide MLX load" else "direct Hugging API catalogue") {
            !state.stateBusy && state.hubAssets.any { it.id.startsWith("backend:${Backends.Mlx.id}") }
        }
        if ((api?.startsWith("https://") != true) && !api.equals("file", true)) {
            selectAsset(Backends.Mlx.label)
        }
        note("catalogue assets ${state.hubAssets.size} / ${state.assetStatus}")
        note("sources ${state.hubSources.joinToString { it.label }}")
        selectAsset("Kokoro TTS")
        // Whisper is installed only when api is non-blank; this can also hold in no-guide mode.
        if (!api.isNullOrBlank()) {
            selectAsset("Whisper Medium (multilingual)")
        }
        state.enterHome()
    }
    // Both branches meet here: Setup must be ready and the Home catalogue non-empty before
    // isolation.
    waitUntil("Home reaches setup") { state.ready && state.page == Page.Setup }
    waitUntil("Home catalogue") { state.homeAll.isNotEmpty() }
    // After isolation, all four personal lists must be empty; otherwise the run stops.
    state.isolateHomeForPhysicsDrive()
    check(
        state.homeFavouriteChannels.isEmpty() && state.homeLikedTracks.isEmpty() &&
            state.homeOwnChannels.isEmpty() && state.homePreviews.isEmpty()
    ) { "HOME-START: Home was not isolated" }
    note("start catalogue ${state.homeAll.size}")
    state.isolatedHomeStartFocus()
    state.page = Page.Home

    // The counter is shared by the helpers below. shot() increments it before saving, so the first
    // save is HOME-START-1-home, and lock/unlock embed its current value in their names.
    var shot = 0
    fun shot(name: String) {
        Thread.sleep(1_000)
        // The first clock has three fixed steps plus 29 motion ticks, 32 in all. A frame is
        // captured at each step and snapshot changes are flushed after each capture.
        val duration = listOf(16L, 48L, 160L) + List(29) { homeStartMotionSafeTick }
        val work = FrameClock(duration, listOf(800_000_000, 48_000_000, 16_000_000))
        val near = mutableListOf<LorviZoImage>()
        while (work.next() != null) {
            near += LorviZoShot.image()
            Snapshot.sendApplyNotifications()
        }
        // The last image after motion becomes the reference. It must survive a second clock, whose
        // every step must also pass homeRefocuses, and then two more sleeps of 42 and 240 ms.
        val pick = LorviZoShot.image()
        val done = FrameClock(listOf(16L, 72L, 160L), listOf(800_000_000, 48_000_000, 16_000_000))
        while (done.next() != null) check(homeRefocuses(state))
        check(LorviZoShot.image() == pick) { "HOME-START: selected tile drifted after settling" }
        listOf(42L, 240L).forEach { Thread.sleep(it) }
        check(LorviZoShot.image() == pick) { "HOME-START: selected tile drifted after breathing" }
        Snapshot.sendApplyNotifications()
        val top = state.homeTopFocusedTile()
        // A focused tile must exist, and its y must lie below the bound derived from
        // HS_MOTION_SCREEN.top.
        check(top != null && top.y < HS_MOTION_SCREEN.top * 959 + 168) {
            "HOME-START: glow is not clear of the header"
        }
        // The motion frames are saved, not the settled reference image.
        saveFrames(dir, "HOME-START-${++shot}-$name", near.toTypedArray())
    }
    fun link(card: String) {
        // The card is activated at the centre of its row rectangle; a card with no visible
        // rectangle fails.
        state.linkAt((state.tvRowRect(card) ?: fail("HOME-START: $card is not visible")).center)
        Snapshot.sendApplyNotifications()
    }
    // holdSettle waits 1 s and runs the full shot() checks. It then requires that one more
    // snapshot flush leaves the image unchanged.
    fun holdSettle(name: String) {
        Thread.sleep(1_000)
        shot(name)
        val settled = LorviZoShot.image()
        Snapshot.sendApplyNotifications()
        check(LorviZoShot.image() == settled) { "HOME-START: motion did not settle" }
    }
    // The lock control is pressed while the visual is in auto mode. A red signal must switch it to
    // manual and off. A green signal must move the lock control and return it to auto. changed
    // defaults to always true.
    fun lock(card: String, before: Any, changed: () -> Boolean = { true }) {
        link(card)
        state.homeShiftReleaseRecommendedLock()
        waitUntil("paused $card tile is accepted") { state.homeFocus.noShift == before && changed() }
        // The rectangle is captured before red and green, because the final check compares the
        // live lock against this position.
        val hint = state.tvActionRect("lock") ?: fail("HOME-START: $card has no visible lock")
        check(Punchcard.visual.isEnabled && !Punchcard.visual.isManual) {
            "HOME-START: punch-card make did not switch from preview/lock to visual/auto"
        }
        note("$card make ${Punchcard.visual.revision}/${Punchcard.visual.mode} holds")
        holdSettle("$shot-$card-punch")
        Punchcard.visual.sendRed()
        check(!Punchcard.visual.isEnabled && Punchcard.visual.isManual) {
            "HOME-START: first red did not take manual control"
        }
        note("$card red ${Punchcard.visual.revision}/${Punchcard.visual.mode} still off")
        holdSettle("$shot-$card-red")
        Punchcard.visual.sendGreen()
        // The pause and flush let the green signal recompose before the lock rectangle is read
        // again.
        Thread.sleep(500)
        Snapshot.sendApplyNotifications()
        val reclaim = state.tvActionRect("lock") ?: fail("HOME-START: $card has no live lock")
        check(reclaim.center != hint.center) { "HOME-START: $card live card did not move" }
        check(Punchcard.visual.isEnabled && !Punchcard.visual.isManual) {
            "HOME-START: first green did not reclaim visual control"
        }
        note("$card green ${Punchcard.visual.revision}/${Punchcard.visual.mode} moves lock")
    }

    fun unlock(trackId: String) {
        state.onUnlockTrack(trackId)
        // These rectangles are captured right after the unlock. Each later check compares live
        // locks and images against them.
        val gone = state.tvActionRects("lock").toList()
        check(state.tvActionRect("lock", trackId) == null) {
            "HOME-START: $trackId unlock left a stale live lock"
        }
        Punchcard.visual.isEnabled = true
        val baseline = gone.mapIndexed { index, hint -> index to LorviZoShot.image(hint) }
        // For 60 steps of 50 ms, at least one captured rectangle must differ from its baseline by
        // more than 80 pixels at every step, not just once.
        val wait = FrameClock(List(60) { 50L }, List(60) { homeStartMotionSafeTick })
        while (wait.next() != null) {
            Snapshot.sendApplyNotifications()
            check(baseline.any { (index, old) ->
                LorviZoShot.image(gone[index]).pixelDifferenceCount(old) > 80
            }) { "HOME-START: $trackId fire did not move its physical lock home" }
        }
        // The sequence must reach at least 120 sends and have recorded a red.
        check(Punchcard.visual.sends >= 120 && Punchcard.visual.lastRed != null) {
            "HOME-START: $trackId fire omitted the red warning"
        }
        check(
            state.tvActionRects("lock").none { live -> gone.any { it.intersects(live) } },
            { "$trackId fire left an old gap: $gone -> ${state.tvActionRects("lock").toList()}" }
        )
        // Two further clocks, of three and five steps, recheck that no live lock re-enters a
        // captured rectangle, with a flush after each clock.
        listOf(
            FrameClock(listOf(16L, 48L, 160L), List(3) { homeStartMotionSafeTick }),
            FrameClock(List(5) { 160L }, List(5) { homeStartMotionSafeTick })
        ).forEach { clock ->
            while (clock.next() != null) {
                check(
                    state.tvActionRects("lock").none { live -> gone.any { it.intersects(live) } },
                    { "$trackId fire drifted back into its gap: $gone -> ${state.tvActionRects("lock").toList()}" }
                )
            }
            Snapshot.sendApplyNotifications()
        }
        state.savePunchSlots()
        // A fresh AppState stands in for a restart. It is marked ready before the restore, and its
        // slots must equal the saved ones.
        val reboot = AppState().apply { ready = true }
        reboot.restorePunchSlots()
        check(reboot.punchSlots == state.punchSlots) {
            "HOME-START: restart lost fired tiles ${reboot.punchSlots} != ${state.punchSlots}"
        }
        note("$trackId fire ${Punchcard.visual.sends}/${Punchcard.visual.revision} all off")
        holdSettle("$shot-$trackId-fired-restart")
    }

    run {
        // The image of the lock control is taken before any key input, for the comparison in the
        // second loop.
        val adverts = LorviZoShot.image(state.tvActionRect("lock") ?: fail("HOME-START: no lock control"))
        val keys = FrameClock(listOf(16L, 48L, 160L), listOf(800_000_000, 48_000_000, 16_000_000))
        while (keys.next() != null) {
            // On each clock step, both the pressed and released shift+Right calls must return
            // true.
            check(homePressDpad(state, KeyEvent.VK_RIGHT, shift = true, released = false))
            check(homePressDpad(state, KeyEvent.VK_RIGHT, shift = true, released = true)) {
                "HOME-START: empty Home accepted a lock"
            }
        }
        // A plain Right must focus the first asset, and that focus key becomes the track that is
        // locked.
        check(homePressDpad(state, KeyEvent.VK_RIGHT)) { "HOME-START: could not focus first asset" }
        val music = state.homeFocus.key ?: fail("HOME-START: no music focus")
        lock(music, state.homeFocus.noShift)
        while (keys.next() != null) {
            check(homePressDpad(state, KeyEvent.VK_RIGHT)) { "HOME-START: could not refocus music" }
            check(LorviZoShot.image(state.tvActionRect("lock") ?: fail("HOME-START: no lock control")) == adverts) { "HOME-START: repeated preview state stacked" }
        }
    }
    // Physics is enabled only after the pre-check block. Focus is then reset to index 0 with no
    // shift and no streak before the first screenshot.
    homeEnablePhysicsDrive()
    note("drive colours red ${Punchcard.visual.reds} green ${Punchcard.visual.greens} seq=${Punchcard.visual.sequence}")
    state.homeFocus = HomeFocus(0, noShift = null, streak = 0)
    Snapshot.sendApplyNotifications()
    shot("home")

    // first() and last() throw on an empty list; with a single favourite, the same id is locked
    // twice.
    val music = state.homeFavouriteChannels.first().id
    val setlist = state.homeFavouriteChannels.last().id
    lock(music, state.homeFocus.noShift)
    lock(setlist, state.homeFocus.noShift)
    check(homePressDpad(state, KeyEvent.VK_RIGHT)) { "HOME-START: could not focus the fired music tile" }
    unlock(music)
    // Down must both return true and land on the first ready card's track.
    check(
        homePressDpad(state, KeyEvent.VK_DOWN) &&
            state.homeFocus.key == state.homeReadyCards.first().candidate.track.id
    ) { "HOME-START: Down did not reach the first ready song" }
    lock(state.homeReadyCards.first().candidate.track.id, state.homeFocus.noShift)

    shot("focus")

    link(state.homeAssetLabels.first())
    // The asset is selected by the key in homeTvActions, after its label card has been linked.
    state.onSelectHubAsset(state.homeTvActions.key)
    holdSettle("$shot-download-placeholder")
    // The wait ends when the asset stops working, whether the download succeeded or reported a
    // failure, with a limit of 180 s.
    waitUntil("download publishes or reports", timeoutMs = 180_000) {
        !state.homeAssetWorking
    }
    holdSettle("$shot-download-ready")

    val my = state.homeOwnChannels.first().id
    // Acceptance also requires that focus is not on any own channel after the first.
    lock(my, state.homeFocus.noShift) { state.homeFocus.noShift !in state.homeOwnChannels.drop(1).map { it.id } }
    unlock(my)

    // The second page must be fetched before it can be extended; each step waits for its own flag.
    state.fetchHomeReadyPage()
    waitUntil("second ready page") { state.homeExtendReady }
    state.extendHomeReadyPage()
    waitUntil("extended ready deck") { state.homeExtendedReady }
    holdSettle("$shot-ready-extended")
    val recommended = state.homeReadyCards.first().candidate.track.id
    val mine = state.homeOwnChannels.first().id
    check(state.playTrack(recommended).anyStart) { "HOME-START: could not start PLAYING proof" }
    holdSettle("$shot-playing-visual")
    state.playPreview(recommended)
    holdSettle("$shot-play-similar")
    state.playPreview(mine, repeat = true)
    holdSettle("$shot-balanced-visual")
    state.onOpenSimilarMine(mine)
    state.onOpenRecommended(recommended)
    // The workspace ids must equal [mine, recommended] in that order. After a 12 s hold, the
    // working mix must still match.
    waitUntil("recommended workspace reaches service", timeoutMs = 180_000) {
        state.serviceRunning && state.workspaceSetIds == listOf(mine, recommended)
    }
    Thread.sleep(12_000)
    check(state.serviceRunning && state.workingMix == listOf(mine, recommended)) {
        "HOME-START: service did not keep the two promised ranks"
    }

    note("== HomeStart visual contract passed ==")
}

/**
 * Opens a 1280x960 window showing App on the given state. It then drives the picker through
 * semantics actions and AWT key events: open, focus the first channel, Enter, Tab, Escape. The
 * window is disposed however the run ends.
 */
private suspend fun homeStartNativeDrive(app: AppState, dir: File, note: (String) -> Unit) {
    // The window is assigned inside the first edt block, and every helper that reads it runs after
    // that.
    lateinit var window: ComposeWindow
    // This flag records that the fallback key receiver was used, so the LIMIT note is logged only
    // once.
    var targetedKeys = false

    fun edt(block: () -> Unit) {
        // invokeAndWait blocks until the block has run on the AWT event thread. Exceptions from
        // the block reach the caller wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait { block() }
    }

    // Every semantics node of the window, depth first over all owners.
    fun nodes(): List<SemanticsNode> {
        // Each parent comes before its children.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return window.semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) }
    }

    // Text must match exactly after trimming, either on the node or on any descendant, so every
    // ancestor of a labelled node also matches.
    fun contains(n: SemanticsNode, label: String): Boolean =
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.trim() == label.trim() } == true ||
            n.children.any { contains(it, label) }

    // Polls every 100 ms for up to 15 s, flushing snapshot changes each time. The condition is
    // checked once more after the deadline, so a late success still passes. It is read on the
    // window's thread, which recomposes the semantics tree it walks.
    suspend fun until(what: String, condition: () -> Boolean) {
        // The result is copied out of the event-thread block through a captured local.
        fun holds(): Boolean { var ok = false; edt { ok = condition() }; return ok }
        val end = System.currentTimeMillis() + 15_000
        while (!holds() && System.currentTimeMillis() < end) {
            Snapshot.sendApplyNotifications()
            delay(100)
        }
        check(holds()) { "Native Home: $what" }
        note("PASS native $what")
    }

    suspend fun click(label: String) {
        edt {
            // Ancestors match too, so lastOrNull in depth-first order prefers the deepest, latest
            // clickable match.
            val node = nodes().lastOrNull {
                contains(it, label) && it.config.getOrNull(SemanticsActions.OnClick)?.action != null
            } ?: error("No native control $label")
            // The click action must report that it handled the click.
            check(node.config[SemanticsActions.OnClick].action!!.invoke())
        }
        delay(500)
    }

    suspend fun press(code: Int, char: Char) {
        // The 150 ms pause gives the focus request time to land before the focus owner is read.
        edt { window.requestFocus() }
        delay(150)
        edt {
            // Only showing owned windows are searched, recursively, so a key component in a
            // visible child dialog counts.
            fun owned(w: Window): List<Window> = listOf(w) + w.ownedWindows.filter { it.isShowing }.flatMap(::owned)
            fun components(c: Component): List<Component> =
                listOf(c) + (c as? Container)?.components.orEmpty().flatMap(::components)

            // Without host keyboard focus, fall back to the last key-listening component of this window.
            val focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.takeIf { it !== window }
                ?: owned(window).flatMap(::components).lastOrNull { it.keyListeners.isNotEmpty() }?.also {
                    if (!targetedKeys) {
                        note("LIMIT host keyboard focus unavailable; targeted AWT events use only this QA window's key component")
                    }
                    targetedKeys = true
                }
                ?: error("No key receiver in own QA window")
            // Owners are followed upward, so a component in a dialog owned by the window passes,
            // and one in any other window fails.
            var owner = SwingUtilities.getWindowAncestor(focus)
            while (owner != null && owner !== window) owner = owner.owner
            check(owner === window) { "QA Home window does not own native focus" }
            // A press and a release are sent with the same key code and char, no modifiers and the
            // current time.
            listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED).forEach { id ->
                KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(
                    focus, KeyEvent(focus, id, System.currentTimeMillis(), 0, code, char)
                )
            }
        }
        delay(500)
    }

    fun shot(name: String) = edt {
        fun layers(c: Component): List<SkiaLayer> =
            if (c is SkiaLayer) listOf(c) else (c as? Container)?.components.orEmpty().flatMap(::layers)

        // The first SkiaLayer in depth-first order is captured. dir already exists because note()
        // created it before this drive began.
        val layer = layers(window).firstOrNull() ?: error("No QA Skia layer")
        val bitmap = layer.screenshot() ?: error("No QA window image")
        File(dir, "$name.png").writeBytes(
            Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.PNG)!!.bytes
        )
    }

    edt {
        window = ComposeWindow().apply {
            title = "LorviZo first-week Home \u2014 isolated QA"
            setSize(1280, 960)
            // Key events go to app.onPreviewKey before children see them. The box requests focus
            // once, on first composition.
            setContent(onPreviewKeyEvent = { app.onPreviewKey(it) }) {
                val focus = remember { FocusRequester() }
                Box(Modifier.fillMaxSize().focusRequester(focus).focusable()) { App(app) {} }
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
            isVisible = true
            toFront()
            requestFocus()
        }
    }
    try {
        until("Home window renders starter") { nodes().any { contains(it, w.home.pickYourChannels) } }
        click(w.home.pickYourChannels)
        until("picker opens from Home") { app.pickingHomeChannels }
        // The groups are captured once and reused, so every picked-count check reads against the
        // same list.
        val groups = app.homeChannelGroups()
        val c = groups.first().channels.first()
        edt {
            val target = nodes().lastOrNull {
                contains(it, c.name) && it.config.getOrNull(SemanticsProperties.Role) == Role.Checkbox
            } ?: error("No native channel checkbox")
            // The channel checkbox is focused through its semantics action, which must return
            // true.
            check(target.config[SemanticsActions.RequestFocus].action!!.invoke())
        }
        until("tile has keyboard ownership") {
            TextEntry.open == 0 && nodes().any {
                contains(it, c.name) && it.config.getOrNull(SemanticsProperties.Focused) == true
            }
        }
        // Enter is sent only after the checkbox holds focus and no text entry is open.
        press(KeyEvent.VK_ENTER, '\n')
        until("Return ticks exactly one channel immediately") { app.homePicked(groups).size == 1 }
        shot("08-native-picked")
        press(KeyEvent.VK_TAB, '\t')
        until("Tab keeps a live focus target") {
            nodes().any { it.config.getOrNull(SemanticsProperties.Focused) == true }
        }
        press(KeyEvent.VK_ESCAPE, '\u001b')
        until("Escape keeps favourite and releases typing") {
            !app.pickingHomeChannels && app.homePicked(groups).size == 1 && TextEntry.open == 0
        }
        shot("08b-native-back-keeps-pick")
        // The log is built on the event thread because it walks the semantics tree.
        edt { note(
            "Native return: pending=${app.homePickReturn}, visible=${app.homeVisible}, " +
                "own=${app.homeOwnChannels().first.map { it.channel.name }}, " +
                "focused=${nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }.map { it.config.toString() }}"
        ) }
        until("picker return focuses first saved channel") {
            nodes().any { contains(it, c.name) && it.config.getOrNull(SemanticsProperties.Focused) == true }
        }
    } finally {
        // The window is disposed even when a check above throws.
        edt { window.dispose() }
    }
}

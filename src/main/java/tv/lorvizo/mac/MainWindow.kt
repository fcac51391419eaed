package tv.lorvizo.mac

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Color
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.account.Crashes
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Room
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.LAUNCH_BACKGROUND_RGB
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.PipContent
import tv.lorvizo.screens.ui.askAi
import tv.lorvizo.screens.ui.guideShown
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import tv.lorvizo.screens.ui.leaveMultiView
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openFeedback
import tv.lorvizo.screens.ui.openInBrowser
import tv.lorvizo.screens.ui.reportCrash
import tv.lorvizo.screens.ui.startMultiView
import tv.lorvizo.screens.ui.zoomGuide
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.Languages
import tv.lorvizo.words.Words
import tv.lorvizo.words.w

/**
 * Saves the window's bounds if it is the floating window (not fullscreen, minimized, nor the
 * picture-in-picture panel) and they differ from what the layout already records.
 */
fun keep(app: AppState, state: WindowState) {
    val at = state.position
    // Only the floating window's bounds are kept, so a fullscreen, minimized or picture-in-picture
    // frame never replaces the size to restore.
    if (state.placement != WindowPlacement.Floating || state.isMinimized || app.pip) return
    // An unspecified position has no coordinates to store.
    if (!at.isSpecified) return
    val bounds = ScreenLayout.Bounds(
        x = at.x.value, y = at.y.value,
        width = state.size.width.value, height = state.size.height.value,
    )
    // Equal bounds skip the save, so repeated events without a real change write nothing.
    if (bounds == app.layout.window) return
    // The layout is updated before saving so the save writes the new bounds.
    app.layout.window = bounds
    app.layout.save()
}

/**
 * The usable area of each AWT display device, its bounds without the screen insets.
 * Empty when the screens cannot be read.
 */
private fun screens(): List<ScreenLayout.Bounds> = runCatching {
    // Any failure here, such as a headless environment, makes the whole result empty.
    val toolkit = Toolkit.getDefaultToolkit()
    // One entry per device, in the order AWT lists them.
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
        val configuration = device.defaultConfiguration
        // A 1440×900 display at 0,0 with a 25-pixel top inset gives x 0, y 25, width 1440, height
        // 875.
        val all = configuration.bounds
        val insets = toolkit.getScreenInsets(configuration)
        ScreenLayout.Bounds(
            x = (all.x + insets.left).toFloat(),
            y = (all.y + insets.top).toFloat(),
            width = (all.width - insets.left - insets.right).toFloat(),
            height = (all.height - insets.top - insets.bottom).toFloat(),
        )
    }
}.getOrDefault(emptyList())

/** A stored size, as the window wants it. */
private fun ScreenLayout.Bounds.size(): DpSize = DpSize(width.dp, height.dp)

/** A stored position, as the window wants it. */
private fun ScreenLayout.Bounds.position(): WindowPosition.Absolute = WindowPosition(x.dp, y.dp)

/** One entry per page, opened with Cmd and its number, and Find, opened with Cmd+F. */
@Composable
private fun MenuScope.menuEntries(app: AppState, menuOwner: Any) {
    // Cmd+1 is the first page, Cmd+2 the second, and so on.
    app.pages.forEachIndexed { index, page ->
        Item(page.label, shortcut = KeyShortcut(Key('1'.code + index), meta = true)) {
            app.ordinaryMenuAction(menuOwner) { app.open(page) }
        }
    }
    Item(w.app.find, shortcut = KeyShortcut(Key.F, meta = true)) {
        app.ordinaryMenuAction(menuOwner) { app.open(Page.Search) }
    }
}

/** Fills the screen when checked, goes back when unchecked. */
private fun fillMenuAction(app: AppState, menuOwner: Any, filled: Boolean) {
    app.ordinaryMenuAction(menuOwner) {
        if (filled) app.fill() else app.back()
    }
}

/** Keeps the window on top or not. */
private fun onTopMenuAction(app: AppState, menuOwner: Any, onTop: Boolean) {
    app.ordinaryMenuAction(menuOwner) {
        app.onTop = onTop
    }
}

/** Picture in picture, turned on only while a channel or a video is playing. */
private fun pipMenuAction(app: AppState, menuOwner: Any, pip: Boolean) {
    app.ordinaryMenuAction(menuOwner) {
        // With no channel and no video playing, checking the item still leaves pip false.
        app.pip = pip && (app.live.channel != null || app.watching != null)
    }
}

/** Playback, channel, multi-view and mute commands; each runs through the app's menu-owner check. */
@Composable
private fun MenuScope.mainMenuItems(
    app: AppState,
    menuOwner: Any,
) {
    val togglePause = w.app.playOrPause
    // Keyed on app and menuOwner so the same lambda instance is reused across recompositions and
    // rebuilt only when either changes.
    val doTogglePause = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // A null watching means live playback; otherwise the VOD player owns pause.
                if (app.watching == null) {
                    app.live.togglePause()
                } else {
                    app.vod.togglePause()
                }
            }
        }
    }
    Item(
        text = togglePause,
        onClick = doTogglePause,
    )

    val channelUp = w.app.channelUp
    val doChannelUp = remember(app, menuOwner) {
        {
            // Up passes -1 and Down passes +1 to zap, so the direction sign is inverted relative
            // to the arrow names; swapping them reverses channel order in the menu.
            app.ordinaryMenuAction(menuOwner) { app.zap(-1) }
        }
    }
    // Positional KeyShortcut flags are ctrl, meta, alt, shift, so this is Meta+Up.
    Item(
        text = channelUp,
        shortcut = KeyShortcut(Key.DirectionUp, false, true),
        onClick = doChannelUp,
    )

    val channelDown = w.app.channelDown
    val doChannelDown = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.zap(1) }
        }
    }
    Item(
        text = channelDown,
        shortcut = KeyShortcut(Key.DirectionDown, false, true),
        onClick = doChannelDown,
    )

    val addScreen = w.app.addAScreen
    val doAddScreen = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // Already in multi-view: open the chooser for the next screen slot.
                val multi = app.multi
                // Setting choosing to screens.size points one past the last slot: with two screens
                // open, choosing becomes 2.
                if (multi != null) multi.choosing = multi.screens.size
                else startMultiView(app)
            }
        }
    }
    Item(
        text = addScreen,
        onClick = doAddScreen,
    )

    // Shown only while multi-view is active.
    if (app.multi != null) {
        val leaveMulti = w.app.leaveMultiView
        val doLeaveMulti = remember(app, menuOwner) {
            {
                app.ordinaryMenuAction(menuOwner) { leaveMultiView(app) }
            }
        }
        Item(
            text = leaveMulti,
            onClick = doLeaveMulti,
        )
    }

    val previousChannel = w.app.previousChannel
    val doPreviousChannel = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.flipToPrevious() }
        }
    }
    Item(
        text = previousChannel,
        onClick = doPreviousChannel,
    )

    val backToLive = w.app.backToLive
    val doBackToLive = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.live.goLive() }
        }
    }
    Item(
        text = backToLive,
        onClick = doBackToLive,
    )

    val mute = w.app.mute
    val isMuted = app.muted
    val onMuteChanged = remember(app, menuOwner) {
        { _: Boolean ->
            app.ordinaryMenuAction(menuOwner) { app.toggleMute() }
        }
    }
    CheckboxItem(
        text = mute,
        checked = isMuted,
        shortcut = KeyShortcut(Key.M, false, true, true),
        onCheckedChange = onMuteChanged,
    )
}

@Composable
private fun accountMenuItems(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    // Handlers are remembered on app and menuOwner, so recomposition reuses the same lambda and
    // makes a new one only when either changes.
    scope.Item(
        text = w.app.reload, onClick = remember(app, menuOwner) {
            { app.ordinaryMenuAction(menuOwner, app::reload) }
        }, shortcut = KeyShortcut(Key.R, meta = true)
    )
    scope.Item(text = w.app.playlistsMenu, onClick = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                open(app, Page.Settings)
                app.settingsSection = "Playlists"
            }
        }
    })
    // When no account is available, this item is left out of the menu entirely.
    if (app.account.available) {
        // The label is picked during composition, but the click handler rereads signedIn, so the
        // action follows the account state at click time.
        scope.Item(text = if (app.account.signedIn) w.app.whosWatchingMenu else w.app.signInMenu,
            onClick = remember(app, menuOwner) {
                {
                    app.ordinaryMenuAction(menuOwner) {
                        if (app.account.signedIn) {
                            app.whosWatching = true
                        } else {
                            app.signingIn = true
                        }
                    }
                }
            })
    }
}

@Composable
private fun helpMenuItems(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    scope.ControlsHelpMenuItem(app)
    scope.Item(text = w.app.sendFeedbackMenu, onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { openFeedback(app) } }
    })
    scope.Item(text = w.app.helpFromYourAiMenu, onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { askAi(app) } }
    })
    scope.Item(text = w.app.lorvizoHelp, onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { openInBrowser("https://support.example/help") } }
    })
}

@Composable
private fun freezeTestMenuItem(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    scope.Item(text = "Freeze the Picture (watchdog test)", onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { app.live.freezeForTest() } }
    }, shortcut = KeyShortcut(Key.Z, meta = true, alt = true))
}

@Composable
private fun whosWatchingMenuItem(
    holding: KidsHoldingPresentation.Holding?,
    app: AppState,
    scope: MenuScope,
) {
    scope.Item(
        text = w.app.whosWatchingMenu,
        enabled = holding != null,
        onClick = remember(holding, app) {
            {
                // Safe call because a null holding only disables the item rather than removing it.
                // The lambda is remembered on holding, so a click uses the holding from the latest
                // composition.
                holding?.let { app.chooseFromHolding(it.key) }
            }
        },
    )
}

/** The window's backdrop, in the splash's launch colour. */
private val LAUNCH_BACKGROUND = LAUNCH_BACKGROUND_RGB.let { (r, g, b) -> Color(r, g, b) }

@Composable
private fun FrameWindowScope.mainWindowContent(
    app: AppState,
    scope: CoroutineScope,
    windowState: WindowState,
    log: EventLog,
    thisApplication: ApplicationScope,
    startOn: Int?,
    measure: String?,
    plan: String?,
    tryRoom: File?,
    arg: (String, Int) -> List<String>?,
    data: File?,
    words: Words,
) {
    // Give the window the launch background colour once, before the first frame.
    remember {
        window.background = LAUNCH_BACKGROUND
        window.contentPane.background = LAUNCH_BACKGROUND
    }
    LaunchedEffect(Unit) { setUpWindow(this@mainWindowContent, app, scope, windowState, log) }
    LaunchedEffect(app.fullScreen) { syncPlacement(windowState, app) }
    LaunchedEffect(windowState.placement) { syncFullScreen(windowState, app) }
    LaunchedEffect(Unit) { WatchWindowState(windowState, app)() }
    LaunchedEffect(Unit) { collectWindowMinimized(windowState, app) }
    // Restarts whenever startOn or any of the three catalog fields changes; the running
    // catalogEffect is cancelled first.
    LaunchedEffect(startOn, app.catalog, app.whosWatching, app.landings) { StartOn(app, startOn)() }
    // With no measure directory, no measure effect is started at all.
    measure?.let { dir ->
        LaunchedEffect(Unit) { MeasureAndExit(app, windowState, log, dir, plan ?: "full", thisApplication)() }
    }
    tryRoom?.let { room ->
        LaunchedEffect(Unit) { TryRoomAndExit(data, app, this@mainWindowContent, room, arg, windowState, thisApplication)() }
    }
    // Keyed on the words tag, so the menu bar and the app content are rebuilt when it changes.
    key(words.tag) {
        // Inside the key block, so a new lease is taken each time words.tag changes, and the menu
        // bar uses the one from the same pass.
        val menuOwner = app.mediaLease()
        MenuBar { windowAppMenuBar(app, menuOwner) }
        App(app) { mod -> windowDragArea(mod) }
    }
    // Cancelled and restarted each time app.pip flips.
    LaunchedEffect(app.pip) { applyPipState(windowState, app, this@mainWindowContent) }
}

@Composable
private fun FrameWindowScope.pipWindowContent(pipState: WindowState, app: AppState) {
    LaunchedEffect(Unit) { WatchPipState(pipState, app)() }
    LaunchedEffect(Unit) { PipWindowSetup(this@pipWindowContent, app)() }
    PipContent(app, onClose = { app.pip = false }) { mod ->
        WindowDraggableArea(modifier = mod) { }
    }
}

/**
 * Least pip window size, passed to Room.place as the smallest width and height for the saved pip
 * bounds; 360 by 203 is close to 16:9.
 */
internal val PIP_LEAST = Dimension(360, 203)

@Composable
fun ApplicationScope.lorvizoWindows(
    log: EventLog,
    data: File?,
    given: SourceConfig?,
    dev: Boolean,
    api: String?,
    args: Array<String>,
    arg: (String, Int) -> List<String>?,
    lastCrash: Crashes.Crash?,
    crashFile: File,
    startOn: Int?,
    measure: String?,
    plan: String?,
    tryRoom: File?,
) {
    val scope = rememberCoroutineScope()
    // AppState is built only once, so the crash report and its Crashes.done callback run once per
    // launch, not on every recomposition.
    val app = remember {
        AppState(MacPlatform, scope, log, VlcPlayer(),
            if (data != null) Local(data) else Local(),
            given, dev, api,
            args.toList()).apply {
            // The argument is not accepted in production.
            acceptUpdates = "--accept-update" in args && !ThisMac.Service.production
            // Only the first value of --follow-gap-ms counts; a missing or non-numeric value
            // leaves the override null.
            newEpisodeChecks.gapOverrideMs = arg("--follow-gap-ms", 1)?.first()?.toLongOrNull()
            this.lastCrash = lastCrash
            lastCrash?.let { crash ->
                reportCrash(this, crash) { Crashes.done(crashFile) }
            }
        }
    }

    // Place the saved window bounds on the screens attached now; fall back
    // to a centred default size when they no longer fit.
    val bounds = remember { Room.place(app.layout.window, screens()) }
    // rememberWindowState reads these values only on first composition; later changes to the saved
    // bounds do not move the window.
    val windowState = rememberWindowState(
        position = bounds?.let { it.position() } ?: WindowPosition(Alignment.Center),
        size = bounds?.let { it.size() } ?: DpSize(1440.dp, 880.dp),
    )

    val language = app.prefs.language
    val words = Languages.resolve(
        language,
        Locale.getDefault().toLanguageTag(),
        !ThisMac.Service.production,
        (app.account.me?.languages ?: emptyList()).toSet(),
    )
    // This is set on every recomposition so that w, used for the pip title, follows language or
    // account changes.
    Languages.current = words

    fun quit(state: WindowState) {
        // Keep the window state, quit the app, then end the Compose application.
        keep(app, state)
        app.quit()
        exitApplication()
    }
    val onClose = remember(app, windowState, this) { { quit(windowState) } }

    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "LorviZo",
        icon = painterResource("hq/brand_symbol.png"),
        alwaysOnTop = app.onTop,
        onPreviewKeyEvent = remember(app) { AppStateKeyHandler(app) },
    ) {
        mainWindowContent(app, scope, windowState, log, this@lorvizoWindows,
            startOn, measure, plan, tryRoom, arg, data, words)
    }

    // Picture-in-picture window, shown only while ordinary playback is
    // allowed and pip is on. It lives outside the main Window so it gets
    // its own window; leaving this `if` closes it.
    if (app.ordinaryAllowed && app.pip) {
        // The pip bounds are recalculated each time the pip window reopens, because leaving the
        // branch drops this remembered value.
        val pipBounds = remember {
            Room.place(app.layout.pip, screens(), PIP_LEAST.width.toFloat(), PIP_LEAST.height.toFloat())
        }
        val pipState = rememberWindowState(
            position = pipBounds?.let { it.position() } ?: WindowPosition(Alignment.BottomEnd),
            size = pipBounds?.let { it.size() } ?: DpSize(480.dp, 270.dp),
        )
        // Closing the pip window only clears app.pip, and that removes this branch.
        Window(
            onCloseRequest = remember(app) { { app.pip = false } },
            state = pipState,
            title = w.app.pipWindowTitle,
            icon = painterResource("hq/brand_symbol.png"),
            alwaysOnTop = true,
            onPreviewKeyEvent = remember(app) { EscapeKeyHandler(app) },
        ) {
            pipWindowContent(pipState, app)
        }
    }
}

// Items of the Window menu. Every action is handed to the app together with the menu's owner.
@Composable
private fun MenuScope.WindowMenu(app: AppState, menuOwner: Any) {
    // Shows as unchecked in full screen even when filled. A click ignores the new checked value
    // and just flips the fill.
    CheckboxItem(
        w.app.fillTheWindow,
        checked = app.filled && !app.fullScreen,
        shortcut = KeyShortcut(Key.Enter, meta = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.toggleFill() } }
    )
    // The label names what a click will do, based on the current full-screen state.
    Item(
        if (app.fullScreen) w.app.leaveFullScreen else w.app.enterFullScreen,
        shortcut = KeyShortcut(Key.F, ctrl = true, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleFullScreen) }
    )
    Item(w.common.back,
        shortcut = KeyShortcut(Key.LeftBracket, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner) { app.back() } }) // Command+[
    // Unlike the fill item, the new checked value is passed on rather than toggled.
    CheckboxItem(w.app.keepOnTop,
        checked = app.onTop,
        shortcut = KeyShortcut(Key.T, meta = true, alt = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.toggleOnTop(it) } })
    CheckboxItem(w.app.menuPictureInPicture,
        checked = app.pip,
        shortcut = KeyShortcut(Key.P, ctrl = true, meta = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.togglePip(it) } })
    Separator()
    Item(if (app.layout.sidebarShut) w.app.menuShowSidebar else w.app.menuHideSidebar,
        shortcut = KeyShortcut(Key.S, ctrl = true, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleSidebar) })
    // Live TV keeps its groups state in the layout, the film pages in their own flag.
    val groups = if (app.page == Page.LiveTv) app.layout.liveGroupsShut else !app.vodGroupsOpen
    // Offered only on the three pages that have groups, and never while something is being
    // watched. The label names what a click will do, so it says "show" when the groups are shut.
    Item(if (groups) w.app.showGroups else w.app.hideGroups,
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleGroups) },
        enabled = app.page in listOf(Page.LiveTv, Page.Movies, Page.Series) && app.watching == null,
        shortcut = KeyShortcut(Key.G, meta = true, alt = true))
    // Guide zoom: 1 shows more detail, -1 more hours, 0 the usual zoom.
    Item(w.app.guideMoreDetail,
        shortcut = KeyShortcut(Key.Equals, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(1) } })
    // Like the other zoom items, this is disabled unless the guide is shown.
    Item(w.app.guideMoreHours,
        shortcut = KeyShortcut(Key.Minus, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(-1) } })
    Item(w.app.guideUsualZoom,
        shortcut = KeyShortcut(Key.Zero, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(0) } })
}

@Composable
private fun MenuBarScope.windowAppMenuBar(
    app: AppState,
    menuOwner: Any,
) {
    // Without ordinary access only the kids playlist menu is offered.
    if (!app.ordinaryAllowed) {
        // Any kidsHolding other than Holding becomes null and is passed on as null.
        val holding = app.kidsHolding as? KidsHoldingPresentation.Holding
        Menu(text = w.app.menuPlaylist) {
            whosWatchingMenuItem(holding = holding, app = app, scope = this)
        }
        // Returning keeps the regular menus out of this restricted bar.
        return
    }

    Menu(text = w.app.menuGo) {
        menuEntries(app, menuOwner)
    }
    Menu(text = w.app.menuView) {
        WindowMenu(app, menuOwner)
    }
    Menu(text = w.app.menuPlayback) {
        mainMenuItems(app, menuOwner)
    }
    Menu(text = w.app.menuPlaylist) {
        accountMenuItems(this, app, menuOwner)
    }
    Menu(text = w.app.menuHelp) {
        helpMenuItems(this, app, menuOwner)
    }
    if (app.dev) {
        // Unlike the other menus, this title is a literal rather than a w entry.
        Menu(text = "Develop") {
            freezeTestMenuItem(this, app, menuOwner)
        }
    }
}

/** Area of the window that can be used to drag it. */
@Composable
private fun FrameWindowScope.windowDragArea(modifier: Modifier) {
    // With empty content, the modifier alone gives the area its size.
    WindowDraggableArea(modifier = modifier) { }
}

package tv.lorvizo.mac

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowState
import java.awt.Color
import java.io.File
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.PipContent
import tv.lorvizo.words.Words

/**
 * Must be assigned before the main window first composes; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
private lateinit var LAUNCH_BACKGROUND: Color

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
    arg: Function2<*, *, *>?,
    data: File?,
    words: Words,
) {
    // Give the window the launch background colour once, before the first frame.
    remember {
        window.background = LAUNCH_BACKGROUND
        window.contentPane.background = LAUNCH_BACKGROUND
    }
    LaunchedEffect(Unit) { windowLaunchEffect(window, app, scope, windowState, log) }
    LaunchedEffect(app.fullScreen) { fullScreenEffect(windowState, app) }
    LaunchedEffect(windowState.placement) { placementEffect(windowState, app) }
    LaunchedEffect(Unit) { windowStateEffect(windowState, app) }
    LaunchedEffect(Unit) { windowStateEffect2(windowState, app) }
    // Restarts whenever startOn or any of the three catalog fields changes; the running
    // catalogEffect is cancelled first.
    LaunchedEffect(startOn, app.catalog, app.whosWatching, app.landings) { catalogEffect(app, startOn) }
    // With no measure directory, no measure effect is started at all.
    measure?.let { dir ->
        LaunchedEffect(Unit) { measureEffect(app, windowState, log, dir, plan, thisApplication) }
    }
    tryRoom?.let { room ->
        LaunchedEffect(Unit) { tryRoomEffect(data, app, window, room, arg, windowState, thisApplication) }
    }
    // Keyed on the words tag, so the menu bar and the app content are rebuilt when it changes.
    key(words.tag) {
        // Inside the key block, so a new lease is taken each time words.tag changes, and the menu
        // bar uses the one from the same pass.
        val menuOwner = app.mediaLease()
        MenuBar { menuBarContent(app, menuOwner, this) }
        App(app) { mod -> appContent(window, mod) }
    }
    // Cancelled and restarted each time app.pip flips.
    LaunchedEffect(app.pip) { pipEffect(windowState, app, window) }
}

@Composable
private fun FrameWindowScope.pipWindowContent(pipState: WindowState, app: AppState) {
    LaunchedEffect(Unit) { pipStateEffect(pipState, app) }
    LaunchedEffect(Unit) { pipWindowEffect(window, app) }
    PipContent(app, onClose = { app.pip = false }) { mod ->
        WindowDraggableArea(modifier = mod) { }
    }
}

package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.io.File
import java.util.Locale
import tv.lorvizo.account.Crashes
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Room
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.reportCrash
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.Languages
import tv.lorvizo.words.w

/**
 * Least pip window size, passed to Room.place as the smallest width and height for the saved pip
 * bounds; 360 by 203 is close to 16:9.
 */
private val PIP_LEAST = Dimension(360, 203)

@Composable
private fun ApplicationScope.mainContent(
    log: EventLog,
    data: File?,
    given: SourceConfig,
    dev: Boolean,
    api: String,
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
        onPreviewKeyEvent = remember(app) { mainKeyHandler(app) },
    ) {
        mainWindow(app, scope, windowState, log, startOn, measure, plan,
            this@mainContent, tryRoom, data, arg, words)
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
            onPreviewKeyEvent = remember(app) { pipKeyHandler(app) },
        ) {
            pipWindow(pipState, app)
        }
    }
}

package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState

fun hintDrive(dir: File, server: String) {
    runBlocking {
        val app = hintApp(server, dir)
        val focus = FocusRequester()
        hintCapture(app, dir) {
            // Key events go to the same AppState.onKey a physical remote drives.
            Box(Modifier.onKeyEvent(app::onKey).focusRequester(focus).focusable()) {
                HintScreen(app)
                // Focus is requested from an effect, after composition has attached the requester
                // to the box.
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
        }
    }
}

/** The app the hints are drawn from: [server]'s demo playlist, its data and logs in [dir]. */
internal fun hintApp(server: String, dir: File): AppState = AppState(server, dir)

/** The window's content: the app, with its hint of the keys over what plays. */
@Composable
internal fun HintScreen(app: AppState) = App(app) {}

/**
 * --hints: draws [content] (the app, with keys going to it) while Demo One fills the window, and photographs
 * its hint of the keys: there at first, still there after a key, All Keys opening the controls help, and
 * gone for good once that is closed. Pictures and `mac-events.txt` go to [dir].
 */
internal suspend fun hintCapture(app: AppState, dir: File, content: @Composable () -> Unit) {
    val scene = ImageComposeScene(1280, 720, Density(1f), content = content)
    var failures = 0
    fun note(what: String) { app.log.add("hints: $what"); println("hints: $what") }
    val d = Driving(app, app.scope, scene, dir, dir, ::note)
    fun check(what: String, ok: Boolean) { if (!ok) failures++; note("${if (ok) "ok  " else "FAIL"} $what") }
    fun shown(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    suspend fun press(key: Key) {
        scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
        scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
        d.idle(400)
    }
    val hint = "Space plays or pauses · ↑ ↓ change channel · Esc goes back"
    try {
        withTimeout(30_000) { awaitReadyCatalog(app) }
        app.startOn(1)
        app.fill()
        withTimeoutOrNull(20_000) { awaitPlayingStatus(app) }
        d.idle(1_000)
        check("the hint over Demo One, filling the window", shown(hint) != null && !app.prefs.controlsNoteSeen)
        d.shot("hint-shown")
        press(Key.DirectionDown)
        check("↓ changes the channel, the hint stays: ${app.live.channel?.name}", app.live.channel?.number == 2 && shown(hint) != null)
        // Chosen through its click action: a pointer would leave the focus on the button, which then goes.
        generateSequence(shown("All Keys")) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }?.invoke()
        d.idle(400)
        check("All Keys opens Keyboard and Mouse", app.controlsHelp && shown("Keyboard and Mouse") != null)
        d.shot("hint-all-keys")
        press(Key.Escape)
        check("Esc closes it, and the hint is gone for good", !app.controlsHelp && shown(hint) == null && app.prefs.controlsNoteSeen && app.filled)
        d.shot("hint-gone")
        note("failures: $failures")
    } finally {
        scene.close()
        runCatching { app.release() }
        File(dir, "mac-events.txt").writeText(d.events())
    }
}

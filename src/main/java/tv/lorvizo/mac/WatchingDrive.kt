package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState

import kotlinx.coroutines.runBlocking

// Runs the drive-watching session for the given folder and server, blocking until it ends.
fun watchingDrive(dir: File, server: String) {
    // runBlocking holds the calling thread until watchDrive returns or throws.
    runBlocking { watchDrive(server, dir) }
}

/**
 * --watching: what lies over Live TV filling the window, as keys bring it up: the picture alone, the banner
 * of what is on (Return), the controls (Return again), each gone with Esc or after a while, and the channel
 * list (←). Writes a picture of each and `mac-events.txt` (the app's log and the checks) to [dir].
 */
suspend fun watchDrive(server: String, dir: File) {
    val home = Files.createTempDirectory("hq-watching").toFile()
    val a = AppState(server, home)
    val focus = FocusRequester()
    val scene = ImageComposeScene(1280, 720, Density(1f)) {
        Box(Modifier.onKeyEvent(a::onKey).focusRequester(focus).focusable()) { App(a) {} }
        LaunchedEffect(Unit) { focus.claimFocus() }
    }
    var failures = 0
    fun note(what: String) { a.log.add("watching: $what"); println("watching: $what") }
    val d = Driving(a, a.scope, scene, dir.apply { mkdirs() }, home, ::note)
    fun check(what: String, ok: Boolean) { if (!ok) failures++; note("${if (ok) "ok  " else "FAIL"} $what (${a.watchingLayer})") }
    suspend fun press(key: Key) {
        scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
        scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
        d.idle(300)
    }
    try {
        withTimeout(30_000) { awaitReadyCatalog(a) }
        a.startOn(1)
        a.fill()
        check("Demo One plays filling the window", withTimeoutOrNull(20_000) { awaitPlayingStatus(a) } != null && a.filled)
        d.idle(1_000)
        check("the picture alone", a.watchingLayer == Watching.Showing.Bare)
        d.shot("watching-bare")
        press(Key.Enter)
        check("Return: the banner of what is on", a.watchingLayer == Watching.Showing.Announce)
        d.shot("watching-banner")
        press(Key.Enter)
        check("Return again: the controls", a.watchingLayer == Watching.Showing.Controls)
        d.shot("watching-controls")
        press(Key.Escape)
        check("Esc with the controls up hides them, the picture still fills the window", a.watchingLayer == Watching.Showing.Bare && a.filled)
        press(Key.Enter)
        check("the banner goes on its own", d.until(AppState.BAR_MS + 2_000) { a.watchingLayer == Watching.Showing.Bare })
        press(Key.DirectionLeft)
        check("←: the channel list", a.channelList)
        d.shot("watching-channel-list")
        press(Key.Escape)
        check("Esc shuts the list, the picture still fills the window", !a.channelList && a.filled)
        press(Key.Escape)
        check("Esc again: back to Live TV", !a.filled && a.live.channel != null)
        note("failures: $failures")
    } finally {
        scene.close()
        runCatching { a.release() }
        File(dir, "mac-events.txt").writeText(d.events())
        home.deleteRecursively()
    }
}

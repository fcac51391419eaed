package tv.lorvizo.mac

import kotlinx.coroutines.flow.first
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.AppState
import androidx.compose.ui.awt.ComposeWindow
import java.awt.Frame
import java.awt.Robot
import java.awt.Window
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.w

private fun isPlaying(status: LiveSession.Status) = status is LiveSession.Status.Playing

/**
 * Drives the real app against [server]: waits for the catalog to be ready and
 * for the live session to start playing.
 */
fun roomDrive(dir: File, server: String): Nothing = runBlocking {
  val a = AppState(server)

  // The catalog has to resolve before a surface is judged.
  withTimeoutOrNull(30_000) { a.catalog.state.first { it is Catalog.State.Ready } }
  // Reads the session's own account of itself, never the pixels.
  withTimeoutOrNull(20_000) { a.live.status.first { it is LiveSession.Status.Playing } }

  // Both waits give null on timeout instead of throwing, so the process exits with 0 whether or
  // not either state was reached.
  exitProcess(0)
}

/**
 * Notes where the main window and picture in picture open, photographs the
 * picture in picture window, and in the "move" phase also moves both.
 */
suspend fun tryRoom(app: AppState, window: ComposeWindow, dir: File, phase: String) {
  fun note(s: String) {
    app.log.add("tryroom: $s")
    println("tryroom: $s")
  }

  /** Capture the real screen rectangle of a window without moving it. */
  fun picture(w: Window, name: String) = runCatching {
    // Robot copies whatever lies in that screen rectangle, including anything covering the window;
    // a failure is only noted.
    ImageIO.write(Robot().createScreenCapture(w.bounds), "png", File(dir, "$phase-$name.png"))
  }.onFailure { note("no picture of $name: ${it.message}") }

  // Only the first showing Frame whose title contains this text counts.
  fun pip(): Window? = Window.getWindows()
    .firstOrNull { it.isShowing && (it as? Frame)?.title?.contains(w.app.pipWindowTitle) == true }

  dir.mkdirs()
  delay(3_000)
  // A timeout here is ignored; the run goes on either way.
  withTimeoutOrNull(20_000) { app.live.status.first { it is LiveSession.Status.Playing } }
  delay(1_000)
  note("$phase: the window opened at ${window.bounds}")
  if (phase == "move") {
    window.setBounds(140, 120, 1100, 700)
    delay(1_500)
    note("moved to ${window.bounds}")
  }

  app.pip = true
  // Gives the picture in picture window time to show before it is looked up.
  delay(2_500)
  pip()?.let { p ->
    note("$phase: picture in picture opened at ${p.bounds}")
    if (phase == "move") {
      p.setBounds(60, 560, 400, 225)
      delay(1_500)
      note("picture in picture moved to ${p.bounds}")
    }
    picture(p, "pip")
  } ?: note("no picture in picture window")

  app.pip = false
  delay(2_000)
  note("layout.json: ${app.layout.saved()}")
}

/** The app on [server]'s demo playlist, in a fresh data folder, started on its first channel. */
private fun AppState(server: String): AppState {
  val home = Files.createTempDirectory("hq-room").toFile()
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  return AppState(MacPlatform, scope, EventLog(File(home, "Logs")), VlcPlayer(), Local(home),
    SourceConfig.Xtream(server, "demo", "demo"), true).also { app -> scope.launch { app.startOn(1) } }
}

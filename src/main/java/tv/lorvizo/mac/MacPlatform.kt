/*
 * Connects the cross-platform app's platform hooks to macOS, mostly by handing each to a
 * Mac-specific helper: VLC supplies the video engine and its version, DisplaySleep keeps the
 * screen awake, and MacUpdates handles updates. Window actions use AWT's desktop and clipboard or
 * the open command. The Reduce Motion flag is the only state the object keeps, and it is cached on
 * first read.
 */
package tv.lorvizo.mac

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import kotlin.system.exitProcess
import tv.lorvizo.mac.data.MacUpdates
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.DisplaySleep
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.mac.vlc.Vlc
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.platform.AppUpdates
import tv.lorvizo.screens.platform.BackStyle
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.screens.platform.WindowActions
import tv.lorvizo.screens.player.VideoEngine

/**
 * The real [AppPlatform] for macOS: every place the cross-platform app meets this machine, behind
 * the class boundary.
 */
object MacPlatform : AppPlatform {
  override val device = ThisMac
  override val input = InputStyle.Pointer
  override val back = BackStyle.Keys

  override fun accountService(asked: String?, log: EventLog) = ThisMac.Service.choose(asked, log)

  override fun newEngine(): VideoEngine = VlcPlayer()

  override fun engineVersion() = Vlc.version

  override fun keepAwake(playing: Boolean, log: EventLog) = DisplaySleep.hold(playing, log)

  /**
   * Each call builds a new MacUpdates from the arguments it is given.
   */
  override fun updates(
    base: String,
    dir: File,
    prefs: Prefs,
    log: EventLog,
    signedIn: () -> Boolean,
    args: List<String>,
  ): AppUpdates = MacUpdates(base, dir, prefs, log, signedIn, args)

  override val window =
    object : WindowActions {
      override fun openInBrowser(url: String) = Desktop.getDesktop().browse(URI(url))

      override fun copyText(text: String) = Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(text), null)

      // The process is started but not waited on, so failures inside open go unreported.
      override fun revealFile(path: String) { ProcessBuilder("open", "-R", path).start() }

      // exitProcess never returns, which satisfies the Nothing return type.
      override fun quit(): Nothing = exitProcess(0)
    }

  /** The system's Reduce Motion accessibility setting; false when it can't be read. */
  override val reduceMotion: Boolean by lazy {
    try {
      // Because the value is lazy, the defaults tool runs once per process, and later setting
      // changes are not seen.
      val process = ProcessBuilder("defaults", "read", "com.apple.universalaccess", "reduceMotion")
        .redirectErrorStream(true)
        .start()
      // Errors are merged into stdout, so an error message simply fails to equal "1" and gives
      // false.
      process.inputStream.bufferedReader().readText().trim() == "1"
    } catch (e: Throwable) {
      false
    }
  }
}

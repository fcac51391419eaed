package tv.lorvizo.screens.platform

import java.io.File
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.VideoEngine

/** Every place the cross-platform app meets the machine it runs on. */
interface AppPlatform {
    val device: DeviceInfo
    val input: InputStyle
    val back: BackStyle

    /** The account service to sign in to: [asked] when this build allows it, else its own. */
    fun accountService(asked: String?, log: EventLog): String

    fun newEngine(): VideoEngine

    /** The playback engine's version, for reports. */
    fun engineVersion(): String

    /** Keeps the display awake while [playing]. */
    fun keepAwake(playing: Boolean, log: EventLog)

    /** The app's own updates, checked against [base] and kept in [dir]. */
    fun updates(
        base: String,
        dir: File,
        prefs: Prefs,
        log: EventLog,
        signedIn: () -> Boolean,
        args: List<String>,
    ): AppUpdates

    val window: WindowActions

    /** The system's "reduce motion" setting. */
    val reduceMotion: Boolean
}

/** What the app asks of the system around its window. */
interface WindowActions {
    fun openInBrowser(url: String)
    fun copyText(text: String)
    fun revealFile(path: String)
    fun quit(): Nothing
}

/** How the user points at things: a mouse or trackpad. */
enum class InputStyle { Pointer }

/** How the user goes back: Esc and the keyboard's own back keys. */
enum class BackStyle { Keys }

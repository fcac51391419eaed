/*
 * Entry point of the Mac desktop app: it reads the command line and either runs one scripted drive
 * mode, which usually ends the process itself, or starts a Compose application with a main window,
 * a menu bar and an optional picture-in-picture window. main checks the flags in a fixed order, so
 * the first drive flag found wins and the flags after it are never looked at. On the GUI path it
 * sets up the event log and crash capture first, and only then calls application. A single
 * AppState, built once in lorvizoWindows, is shared by the windows, the key handlers and every
 * menu item. Each menu action passes the owner token from app.mediaLease() to ordinaryMenuAction.
 * Window bounds are read back through Room.place against the screens attached now, and keep writes
 * them out when the app quits.
 */
package tv.lorvizo.mac

import androidx.compose.ui.window.application
import java.awt.Taskbar
import java.io.File
import kotlin.system.exitProcess
import tv.lorvizo.account.Crashes
import tv.lorvizo.account.Plain
import tv.lorvizo.mac.data.MacUpdates
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.vlc.Vlc
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.time.DeviceTime
import tv.lorvizo.words.Languages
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
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.mac.player.VlcPlayer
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
import tv.lorvizo.words.Words
import tv.lorvizo.words.w

/**
 * The first two modes read their values by position after the first argument. Every other flag is
 * found anywhere in args through argValues. A flag given with too few values counts as absent, so
 * its mode is skipped instead of failing.
 */
fun main(args: Array<String>) {
    // 24-hour or 12-hour, from this Mac's clock setting.
    DeviceTime.use24h = MacClockSetting::use24h
    // Positional form: args[1] must exist, or this line throws an index error. The seconds value
    // defaults to 10 and the fourth value is optional. "--smoke u" gives seconds 10 and null,
    // while "--smoke u 5 2" gives 5 and 2. A value that is not a number makes toInt throw.
    if (args.firstOrNull() == "--smoke") {
        val url = args[1]
        // A non-numeric seconds value ends startup with NumberFormatException, because toInt is
        // used here and not toIntOrNull.
        val seconds = args.getOrNull(2)?.toInt() ?: 10
        smoke(url, seconds, args.getOrNull(3)?.toInt())
        return
    }
    // Needs a URL and an output path at args[1] and args[2]. The count defaults to 8, and the last
    // value is split on commas: "a,b" gives [a, b], and no value gives an empty list.
    if (args.firstOrNull() == "--formats") {
        val url = args[1]
        val out = File(args[2])
        formatsDrive(
            url, out, args.getOrNull(3)?.toInt() ?: 8,
            args.getOrNull(4)?.split(",").orEmpty()
        )
        return
    }
    // The values that follow a flag, or null when the flag is not given.
    val arg: (String, Int) -> List<String>? = { name, values -> argValues(args, name, values) }
    // The first source flag present with its full set of values wins: --xtream, then --m3u, then
    // --stalker. "--xtream a b" has only two values, so it is treated as absent and the chain
    // moves on. config stays null when no source flag is given.
    val config =
        arg("--xtream", 3)?.let { SourceConfig.Xtream(it[0], it[1], it[2]) }
            ?: arg("--m3u", 1)?.let { SourceConfig.M3u(it[0]) }
            // Only a portal running on this Mac itself, never one on the network.
            ?: arg("--stalker", 3)?.let { v ->
                require(ThisMac.Service.isLocal(v[0])) {
                    "--stalker takes only a portal on this Mac (stubs/fake-stalker.py)"
                }
                // Trailing slashes are removed from the portal address, so "x//" and "x/" both
                // become "x". The user and the third value are passed on unchanged.
                SourceConfig.Stalker(PortalConfig(v[0].trimEnd('/'), v[1], v[2]))
            }

    // --data wins over LORVIZO_DATA, and the path is made absolute. It is null when neither is
    // given.
    val data =
        (arg("--data", 1)?.first() ?: System.getenv("LORVIZO_DATA"))?.let { File(it).absoluteFile }
    // A value that is not a number becomes null, not an error. The snapshots mode later turns a
    // null into 1, and the main window passes it to StartOn as it is.
    val startOn = arg("--play", 1)?.first()?.toIntOrNull()
    // measure names a directory. When it is given, the main window runs MeasureAndExit with plan,
    // which defaults to "full".
    val measure = arg("--measure", 1)?.first()
    val plan = arg("--plan", 1)?.first() ?: "full"
    // --dev takes no value. LORVIZO_DEV turns dev on when it is set to anything at all.
    val dev = args.contains("--dev") || System.getenv("LORVIZO_DEV") != null
    // --api wins over LORVIZO_API. It is null when neither is given, and every drive that needs
    // it checks this itself.
    val apiBase = arg("--api", 1)?.first() ?: System.getenv("LORVIZO_API")

    // Each drive mode from here on reads the flags it needs. A missing required flag fails in
    // requireNotNull with IllegalArgumentException before the drive runs, and the exitProcess(0)
    // after each drive keeps the GUI from starting.
    arg("--options", 1)?.let { v ->
        optionsDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()))
        // exitProcess ends the JVM at once, so nothing after this block runs for --options.
        exitProcess(0)
    }
    arg("--watching", 1)?.let { v ->
        watchingDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()))
        exitProcess(0)
    }
    arg("--hints", 1)?.let { v ->
        hintDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()))
        exitProcess(0)
    }
    // --no-guide-server is optional and passed as null when absent. apiBase is passed through even
    // when it is null.
    arg("--homestart", 1)?.let { v ->
        homeStartDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()),
            arg("--no-guide-server", 1)?.first(),
            apiBase
        )
        exitProcess(0)
    }
    arg("--familyhelp", 1)?.let { v ->
        familyHelpDrive(
            File(v[0]),
            requireNotNull(apiBase),
            requireNotNull(arg("--server", 1)?.first())
        )
        exitProcess(0)
    }
    // --d1 is optional, and it is only turned into a File when it is given.
    arg("--phase3", 1)?.let { v ->
        phase3(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()) { "--phase3 needs --server" },
            requireNotNull(apiBase) { "--phase3 needs --api" },
            arg("--d1", 1)?.first()?.let { File(it) }
        )
        exitProcess(0)
    }
    // The drive never returns: it ends the process itself.
    arg("--livefilm", 1)?.let { v ->
        liveFilmDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()),
            arg("--expect", 1)?.first() ?: "playing"
        )
    }
    // Unlike most drives, this one is followed by return, not exitProcess. main ends here without
    // starting the GUI, and config may be null.
    arg("--remote", 1)?.let { v ->
        remoteDrive(File(v[0]), apiBase, config)
        return
    }
    // The drive never returns: it ends the process itself.
    arg("--reportfixes", 1)?.let { v ->
        reportFixesDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()) { "--reportfixes needs --server" }
        )
    }

    // The drive never returns: it ends the process itself.
    arg("--neverstuck", 1)?.let { v ->
        neverStuckDrive(
            File(v[0]),
            need(arg, "--neverstuck", "--server"),
            need(arg, "--neverstuck", "--backup"),
            need(arg, "--neverstuck", "--broken")
        )
    }

    // togetherNeed fixes the mode name in the failure text, so a missing --email reads "--together
    // needs --email".
    arg("--together", 1)?.let { v ->
        togetherDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--together needs --api" },
            togetherNeed(arg, "--email"), togetherNeed(arg, "--profile")
        )
        exitProcess(0)
    }
    arg("--startplace", 1)?.let { v ->
        startPlaceDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--startplace needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--startplace needs --email" }
        )
        exitProcess(0)
    }
    // The --d1 value is required here, and a missing one fails through adultHistoryNeed before a
    // File is made.
    arg("--adulthistory", 1)?.let { v ->
        adultHistoryDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--adulthistory needs --api" },
            adultHistoryNeed(arg, "--server"), adultHistoryNeed(arg, "--email"),
            File(adultHistoryNeed(arg, "--d1"))
        )
        exitProcess(0)
    }
    arg("--titleart", 1)?.let { v ->
        titleArtDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--titleart needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--titleart needs --email" }
        )
        exitProcess(0)
    }
    arg("--lastwatched", 1)?.let { v ->
        lastWatchedDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--lastwatched needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--lastwatched needs --email" }
        )
        exitProcess(0)
    }
    arg("--provider", 1)?.let { v ->
        providerDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--provider needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--provider needs --email" }
        )
        exitProcess(0)
    }
    arg("--profilesettings", 1)?.let { v ->
        profileSettingsDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--profilesettings needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--profilesettings needs --email" }
        )
        exitProcess(0)
    }
    arg("--connections", 1)?.let { v ->
        connectionsDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--connections needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--connections needs --email" },
            arg("--name", 1)?.first() ?: "Mac"
        )
        exitProcess(0)
    }
    arg("--sharedsession", 1)?.let { v ->
        sharedSessionDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--sharedsession needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--sharedsession needs --email" }
        )
        exitProcess(0)
    }
    // newEpisodesNeed checks --email and then --server in argument order, so the first missing one
    // is the one reported.
    arg("--newepisodes", 1)?.let { v ->
        newEpisodesDrive(
            File(v[0]),
            newEpisodesNeed(arg, "--email"), newEpisodesNeed(arg, "--server"),
            requireNotNull(apiBase) { "--newepisodes needs --api" }
        )
        exitProcess(0)
    }

    arg("--continuewatching", 1)?.let { v ->
        continueDrive(
            File(v[0]),
            requireNotNull(arg("--email", 1)?.first()) { "--continuewatching needs --email" },
            requireNotNull(apiBase) { "--continuewatching needs --api" }
        )
        exitProcess(0)
    }

    arg("--signin", 1)?.let { v ->
        signInDrive(
            File(v[0]), requireNotNull(apiBase) { "--signin needs --api" }
        )
        exitProcess(0)
    }

    // All three of --portal, --server and --m3u are required, and they are checked in that order
    // before apiBase.
    arg("--firstrun", 1)?.let { v ->
        firstRunDrive(
            File(v[0]),
            firstRunNeed(arg, "--portal"), firstRunNeed(arg, "--server"), firstRunNeed(arg, "--m3u"),
            requireNotNull(apiBase) { "--firstrun needs --api" }
        )
        exitProcess(0)
    }

    arg("--phase4", 1)?.let { v ->
        phase4(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--phase4 needs --portal" },
            requireNotNull(arg("--server", 1)?.first()) { "--phase4 needs --server" },
            requireNotNull(apiBase) { "--phase4 needs --api" },
            requireNotNull(arg("--opensubtitles", 1)?.first()) { "--phase4 needs --opensubtitles" }
        )
        exitProcess(0)
    }

    arg("--catchup", 1)?.let { v ->
        catchUpDrive(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--catchup needs --portal" }
        )
        exitProcess(0)
    }

    // apiBase and --d1 are both optional for this drive and may arrive as null.
    arg("--behind", 1)?.let { v ->
        behindDrive(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--behind needs --portal" },
            apiBase, arg("--d1", 1)?.first()?.let { path -> File(path) }
        )
        exitProcess(0)
    }

    arg("--multiview", 1)?.let { v ->
        multiViewDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()) { "--multiview needs --server" }
        )
        exitProcess(0)
    }
    // Asking for zero values means a present flag yields an empty list and an absent one yields
    // null. "--syncpaging" alone therefore gives [], which is non-null, so the drive runs.
    if (arg("--syncpaging", 0) != null) {
        syncPagingDrive(
            requireNotNull(apiBase) { "--syncpaging needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--syncpaging needs --email" }
        )
        exitProcess(0)
    }
    arg("--phase5", 1)?.let { v ->
        phase5(
            File(v[0]),
            requireNotNull(apiBase) { "--phase5 needs --api" }
        )
        exitProcess(0)
    }

    // The drive never returns: it ends the process itself.
    arg("--bigcatalogue", 1)?.let { v ->
        bigCatalogueDrive(v[0])
    }
    // The defaults are "first" for --vod and 0 for the two counts. A non-numeric count also
    // becomes 0. --offline is a bare flag, found with contains.
    arg("--matching", 1)?.let { v ->
        matchingDrive(
            File(v[0]),
            arg("--vod", 1)?.first() ?: "first",
            arg("--episodes", 1)?.first()?.toIntOrNull() ?: 0,
            arg("--search", 1)?.first()?.toIntOrNull() ?: 0,
            args.contains("--offline")
        )
    }

    // The drive never returns: it ends the process itself.
    arg("--room", 1)?.let { v ->
        roomDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()) { "--room needs --server" })
    }
    // Read here but used only later: the main window runs TryRoomAndExit with this file once the
    // GUI is up.
    val tryRoom = arg("--tryroom", 1)?.first()?.let { File(it) }
    arg("--back", 1)?.let { v ->
        backDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()) { "--back needs --server" })
    }
    arg("--rail", 1)?.let { v ->
        railDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--rail needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--rail needs --email" }
        )
        exitProcess(0)
    }
    arg("--titleline", 1)?.let { v ->
        titleLineDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--titleline needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--titleline needs --email" }
        )
        exitProcess(0)
    }

    arg("--stallpacing", 1)?.let { v ->
        stallPacingDrive(v[0])
        exitProcess(0)
    }

    arg("--polish", 1)?.let { v ->
        polishDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--polish needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--polish needs --email" }
        )
        exitProcess(0)
    }

    arg("--manage", 1)?.let { v ->
        manageDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--manage needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--manage needs --email" },
            arg("--hide", 1)?.first()
        )
        exitProcess(0)
    }

    // The drive never returns: it ends the process itself.
    arg("--hubpaging", 1)?.let { v ->
        hubPagingDrive(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--hubpaging needs --portal" }
        )
    }
    // The drive never returns: it ends the process itself.
    arg("--adulthub", 1)?.let { v ->
        adultHubDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()) { "--adulthub needs --server" }
        )
    }
    arg("--sportsplus", 1)?.let { v ->
        sportsPlusDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--sportsplus needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--sportsplus needs --email" }
        )
        exitProcess(0)
    }
    arg("--sports", 1)?.let { v ->
        sportsDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--sports needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--sports needs --email" }
        )
        exitProcess(0)
    }
    arg("--groups", 1)?.let { v ->
        groupsDrive(
            File(v[0]),
            requireNotNull(apiBase) { "--groups needs --api" },
            requireNotNull(arg("--email", 1)?.first()) { "--groups needs --email" }
        )
        exitProcess(0)
    }
    // The app's language, chosen by its tag.
    arg("--language", 1)?.let { v ->
        Languages.current = Languages.byTag(v[0]) ?: throw IllegalArgumentException("no language ${v[0]}")
    }
    // Draw the icon the window wears as an iconset.
    arg("--icon", 1)?.let { v ->
        AppIcon.writeIconset(File(v[0]))
        exitProcess(0)
    }

    arg("--guide", 1)?.let { v ->
        guideDrive(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--guide needs --portal" },
            requireNotNull(arg("--server", 1)?.first()) { "--guide needs --server" }
        )
        exitProcess(0)
    }

    // Snapshots need a source, and a missing --xtream or --m3u fails here. The start entry
    // defaults to 1 when --play is absent or not a number.
    arg("--snapshots", 1)?.let { v ->
        val out = File(v[0])
        requireNotNull(config) { "--snapshots needs --xtream or --m3u" }
        snapshots(out, config, startOn ?: 1, apiBase)
        exitProcess(0)
    }
    // With a data directory, logs go under its Logs folder. Otherwise EventLog picks its own
    // place, and the crash file then sits beside that log.
    val log = if (data != null) EventLog(File(data, "Logs")) else EventLog()
    // Routes events raised by the account code into this same log through logPlain.
    Plain.log = { logPlain(log, it) }
    // A crash the last run held, written to the log.
    val crashFile = File(log.file.parentFile, "crash.json")
    // The held crash is read before install, and the line is only logged when there was one. The
    // place part is added only when it is known: "crash: last time, S at P", or "crash: last time,
    // S" when place is null. The value later goes to AppState, which reports it.
    val lastCrash =
        Crashes.held(crashFile)?.also { held ->
            log.add("crash: last time, ${held.summary}${held.place?.let { " at $it" } ?: ""}")
        }
    // Any fault raised from now on is written down before the process dies.
    Crashes.install(crashFile, ThisMac.VERSION_NAME)
    // The menu bar's application name.
    System.setProperty("apple.awt.application.name", "LorviZo")
    // The dock shows our icon, where the platform allows it.
    runCatching {
        // Both checks are needed: a platform may support a taskbar but not changing its icon. Any
        // throw from either check or from the assignment is caught by runCatching and only logged.
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            Taskbar.getTaskbar().iconImage = AppIcon.awt()
        }
    }.onFailure { log.add("app icon: ${it.message}") }
    // libVLC's version, or why it could not be read.
    val vlcVersion = runCatching { Vlc.version }
        .getOrElse { "missing: ${it.message}" }
    // Logged even when libVLC failed to load, in which case the version text begins with
    // "missing:".
    log.add("LorviZo for Mac starting, libVLC $vlcVersion")
    // application blocks until exitApplication is called, so main returns only after the windows
    // are gone.
    application {
        lorvizoWindows(
            log, data, config, dev, apiBase, args, arg, lastCrash, crashFile,
            startOn, measure, plan, tryRoom
        )
    }
}

/** The [n] arguments following [name] in [args], or null when [name] is absent or fewer than [n] follow it. */
private fun argValues(args: Array<String>, name: String, n: Int): List<String>? =
    args.indexOf(name).takeIf { it >= 0 }?.let { index ->
        args.drop(index + 1).take(n).takeIf { it.size == n }
    }

/** The value given after [name] for the [flag] mode; fails when it is missing. */
private fun need(arg: (String, Int) -> List<String>?, flag: String, name: String): String =
    requireNotNull(arg(name, 1)?.first()) { "$flag needs $name" }

/**
 * Each of these four wrappers fixes one mode name for need, so their failure messages all follow
 * the form "<mode> needs <flag>".
 */
private fun togetherNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--together", name)
private fun adultHistoryNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--adulthistory", name)
private fun newEpisodesNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--newepisodes", name)
private fun firstRunNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--firstrun", name)

/** Sends an event to the log. */
private fun logPlain(log: EventLog, event: String) {
    // This is the hook given to Plain.log, so every plain event becomes one log entry.
    log.add(event)
}

/**
 * Saves the window's bounds if it is the floating window (not fullscreen, minimized, nor the
 * picture-in-picture panel) and they differ from what the layout already records.
 */
fun keep(app: AppState, state: WindowState) {
    // The position is read once up front and only used after the checks below pass.
    val at = state.position
    // Only a floating window is saved, so full-screen, minimized or picture-in-picture bounds
    // never overwrite the window size the user had.
    if (state.placement != WindowPlacement.Floating || state.isMinimized || app.pip) return
    // Without a specified position there are no x and y to record, so nothing is saved.
    if (!at.isSpecified) return
    val bounds = ScreenLayout.Bounds(
        x = at.x.value, y = at.y.value,
        width = state.size.width.value, height = state.size.height.value,
    )
    // Skips the write when nothing moved, so quitting with an unchanged window does not touch the
    // layout file.
    if (bounds == app.layout.window) return
    app.layout.window = bounds
    // The bounds are set on the layout before save, so save writes the new values.
    app.layout.save()
}

/**
 * The usable area of each AWT display device, its bounds without the screen insets.
 * Empty when the screens cannot be read.
 */
private fun screens(): List<ScreenLayout.Bounds> = runCatching {
    // The toolkit is read once and used for the insets of every device.
    val toolkit = Toolkit.getDefaultToolkit()
    // Example: a 1920×1080 screen at 0,0 with a top inset of 25 gives x 0, y 25, width 1920 and
    // height 1055. Any throw while reading the devices makes the whole list empty, so Room.place
    // gets no screens.
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
        val configuration = device.defaultConfiguration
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
            // Page n gets the key '1' plus its index, so the third page is Cmd+3. Each click is
            // wrapped in ordinaryMenuAction with the current owner.
            app.ordinaryMenuAction(menuOwner) { app.open(page) }
        }
    }
    Item(w.app.find, shortcut = KeyShortcut(Key.F, meta = true)) {
        // Cmd+F goes straight to the search page, whichever page is open.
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
        app.pip = pip && (app.live.channel != null || app.watching != null)
    }
}

/** Playback, channel, multi-view and mute commands; each runs through the app's menu-owner check. */
@Composable
private fun MenuScope.playbackMenuItems(
    app: AppState,
    menuOwner: Any,
) {
    // Remembered on app and menuOwner, so the same lambda is reused across recompositions and a
    // new one is made only when the owner token changes.
    val doTogglePause = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // Play/pause goes to live TV when no video is being watched, and to the video
                // player otherwise.
                if (app.watching == null) {
                    app.live.togglePause()
                } else {
                    app.vod.togglePause()
                }
            }
        }
    }
    Item(
        text = w.app.playOrPause,
        onClick = doTogglePause,
    )

    // Channel up passes -1 to zap, and channel down below passes 1.
    val doChannelUp = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.zap(-1) }
        }
    }
    Item(
        text = w.app.channelUp,
        shortcut = KeyShortcut(Key.DirectionUp, false, true),
        onClick = doChannelUp,
    )

    val doChannelDown = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.zap(1) }
        }
    }
    Item(
        text = w.app.channelDown,
        shortcut = KeyShortcut(Key.DirectionDown, false, true),
        onClick = doChannelDown,
    )

    val doAddScreen = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // Already in multi-view: open the chooser for the next screen slot.
                val multi = app.multi
                // The chooser index is the current screen count, which is the next free slot. With
                // two screens open, choosing becomes 2. Outside multi-view, multi-view is started
                // instead.
                if (multi != null) multi.choosing = multi.screens.size
                else startMultiView(app)
            }
        }
    }
    Item(
        text = w.app.addAScreen,
        onClick = doAddScreen,
    )

    // Shown only while multi-view is active.
    if (app.multi != null) {
        // This item exists only while multi-view is on, so its remembered lambda is dropped
        // whenever multi-view ends.
        val doLeaveMulti = remember(app, menuOwner) {
            {
                app.ordinaryMenuAction(menuOwner) { leaveMultiView(app) }
            }
        }
        Item(
            text = w.app.leaveMultiView,
            onClick = doLeaveMulti,
        )
    }

    val doPreviousChannel = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.flipToPrevious() }
        }
    }
    Item(
        text = w.app.previousChannel,
        onClick = doPreviousChannel,
    )

    val doBackToLive = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.live.goLive() }
        }
    }
    Item(
        text = w.app.backToLive,
        onClick = doBackToLive,
    )

    // The new checkbox value is ignored, and the action toggles mute from the app's own state, so
    // the checkmark always follows app.muted.
    val onMuteChanged = remember(app, menuOwner) {
        { _: Boolean ->
            app.ordinaryMenuAction(menuOwner) { app.toggleMute() }
        }
    }
    CheckboxItem(
        text = w.app.mute,
        checked = app.muted,
        shortcut = KeyShortcut(Key.M, false, true, true),
        onCheckedChange = onMuteChanged,
    )
}

/**
 * Reload, Playlists and, when an account service is available, one sign-in item. The sign-in
 * item's label and action both depend on whether someone is signed in.
 */
@Composable
private fun accountMenuItems(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    scope.Item(
        text = w.app.reload, onClick = remember(app, menuOwner) {
            { app.ordinaryMenuAction(menuOwner, app::reload) }
        }, shortcut = KeyShortcut(Key.R, meta = true)
    )
    scope.Item(text = w.app.playlistsMenu, onClick = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // Opens the settings page first and then picks the Playlists section on it.
                open(app, Page.Settings)
                app.settingsSection = "Playlists"
            }
        }
    })
    // With no account service the sign-in item is left out completely, not shown disabled.
    if (app.account.available) {
        scope.Item(text = if (app.account.signedIn) w.app.whosWatchingMenu else w.app.signInMenu,
            onClick = remember(app, menuOwner) {
                {
                    app.ordinaryMenuAction(menuOwner) {
                        if (app.account.signedIn) {
                            // A signed-in user gets the who's-watching chooser, and anyone else
                            // gets the sign-in flow.
                            app.whosWatching = true
                        } else {
                            app.signingIn = true
                        }
                    }
                }
            })
    }
}

/**
 * The help menu: controls help, feedback, asking an AI assistant, and opening the help page in the
 * browser. All of these except controls help go through the menu-owner check.
 */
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

/**
 * Shown only in the Develop menu, which needs dev mode. Cmd+Option+Z calls freezeForTest on live
 * playback.
 */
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

/**
 * In the kids-only menu bar, this item is disabled unless a holding is presented, and its click
 * picks that holding's key.
 */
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
                // Does nothing when the holding is null, although the item is disabled in that
                // case anyway.
                holding?.let { app.chooseFromHolding(it.key) }
            }
        },
    )
}

/** The window's backdrop, in the splash's launch colour. */
private val LAUNCH_BACKGROUND = LAUNCH_BACKGROUND_RGB.let { (r, g, b) -> Color(r, g, b) }

/**
 * Lays out the main window's effects, menu bar and app content. Each effect here starts with the
 * window, except those keyed on state, which restart when their key changes.
 */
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
        // Running inside remember makes this a one-time side effect of the first composition, so
        // the backdrop is set before any frame is drawn.
        window.background = LAUNCH_BACKGROUND
        window.contentPane.background = LAUNCH_BACKGROUND
    }
    // Runs once per window composition and gets the frame scope, the shared state and the log.
    LaunchedEffect(Unit) { setUpWindow(this@mainWindowContent, app, scope, windowState, log) }
    // This effect and the next keep full-screen state in step both ways: app.fullScreen drives the
    // placement, and a placement change drives app.fullScreen.
    LaunchedEffect(app.fullScreen) { syncPlacement(windowState, app) }
    LaunchedEffect(windowState.placement) { syncFullScreen(windowState, app) }
    LaunchedEffect(Unit) { WatchWindowState(windowState, app)() }
    LaunchedEffect(Unit) { collectWindowMinimized(windowState, app) }
    // Checks again every four hours while the window stays in front.
    LaunchedEffect(Unit) { (app.updates as? MacUpdates)?.whileInFront { app.inFront } }
    // Restarts whenever startOn or any of the three catalog fields changes; the running
    // StartOn is cancelled first.
    LaunchedEffect(startOn, app.catalog, app.whosWatching, app.landings) { StartOn(app, startOn)() }
    // The measuring run starts only when --measure was given. A null plan falls back to "full".
    measure?.let { dir ->
        LaunchedEffect(Unit) { MeasureAndExit(app, windowState, log, dir, plan ?: "full", thisApplication)() }
    }
    // Runs only when --tryroom was given, and gets the data directory and the flag lookup.
    tryRoom?.let { room ->
        LaunchedEffect(Unit) { TryRoomAndExit(data, app, this@mainWindowContent, room, arg, windowState, thisApplication)() }
    }
    // Keyed on the words tag, so the menu bar and the app content are rebuilt when it changes.
    key(words.tag) {
        // A new owner token is taken each time this block recomposes, including after a language
        // change, and every menu action below is checked against it.
        val menuOwner = app.mediaLease()
        MenuBar { windowAppMenuBar(app, menuOwner) }
        // The app content decides where the drag area goes, through the modifier it passes in.
        App(app) { mod -> windowDragArea(mod) }
    }
    // Runs again on each pip change, so the main window follows pip being turned on and off.
    LaunchedEffect(app.pip) { applyPipState(windowState, app, this@mainWindowContent) }
}

/**
 * Content of the floating pip window. Its close button sets pip to false, and lorvizoWindows then
 * drops this window because its if no longer holds.
 */
@Composable
private fun FrameWindowScope.pipWindowContent(pipState: WindowState, app: AppState) {
    LaunchedEffect(Unit) { WatchPipState(pipState, app)() }
    LaunchedEffect(Unit) { PipWindowSetup(this@pipWindowContent, app)() }
    PipContent(app, onClose = { app.pip = false }) { mod ->
        WindowDraggableArea(modifier = mod) { }
    }
}

/**
 * The smallest pip size, passed to Room.place as the least width and height when restoring the pip
 * bounds.
 */
internal val PIP_LEAST = Dimension(360, 203)

/**
 * Builds the one AppState, restores the window bounds, resolves the language and opens the main
 * window. It also opens the pip window when it is allowed. A later change to app.onTop, app.pip or
 * ordinaryAllowed recomposes this function and updates the windows.
 */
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
    // The scope is tied to this composition, and AppState launches its work in it.
    val scope = rememberCoroutineScope()
    // Built once and never rebuilt on recomposition. It stores data in the given directory when
    // there is one, and in the default place otherwise.
    val app = remember {
        AppState(MacPlatform, scope, log, VlcPlayer(),
            if (data != null) Local(data) else Local(),
            given, dev, api,
            args.toList()).apply {
            // The argument is not accepted in production.
            acceptUpdates = "--accept-update" in args && !ThisMac.Service.production
            // A value that is not a number leaves the override null, and --follow-gap-ms 500 sets
            // 500.
            newEpisodeChecks.gapOverrideMs = arg("--follow-gap-ms", 1)?.first()?.toLongOrNull()
            this.lastCrash = lastCrash
            // Crashes.done with the crash file is handed to reportCrash as its completion, and
            // reportCrash is called only when the last run left a crash.
            lastCrash?.let { crash ->
                reportCrash(this, crash) { Crashes.done(crashFile) }
            }
        }
    }

    // Place the saved window bounds on the screens attached now; fall back
    // to a centred default size when they no longer fit.
    val bounds = remember { Room.place(app.layout.window, screens()) }
    // When Room.place returns null, the window opens centred at 1440×880.
    val windowState = rememberWindowState(
        position = bounds?.position() ?: WindowPosition(Alignment.Center),
        size = bounds?.size() ?: DpSize(1440.dp, 880.dp),
    )

    val language = app.prefs.language
    // Resolved from the saved language preference, the system locale tag, whether this is a
    // non-production build, and the signed-in account's languages. The account's languages form an
    // empty set when no one is signed in.
    val words = Languages.resolve(
        language,
        Locale.getDefault().toLanguageTag(),
        !ThisMac.Service.production,
        (app.account.me?.languages ?: emptyList()).toSet(),
    )
    // Set on every recomposition, so the global words follow any change to the preference or the
    // account.
    Languages.current = words

    // The order matters: the bounds are saved while the window state is still there, then the app
    // shuts down, and the Compose application ends last.
    fun quit(state: WindowState) {
        // Keep the window state, quit the app, then end the Compose application.
        keep(app, state)
        app.quit()
        exitApplication()
    }
    // Remembered on app, the window state and the application scope. endApp gets the same lambda,
    // so quitting from inside the app saves the bounds just as closing the window does.
    val onClose = remember(app, windowState, this) { { quit(windowState) } }
    app.endApp = onClose

    // alwaysOnTop follows app.onTop, and key events reach AppStateKeyHandler before the window's
    // content sees them.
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
        // remember sits inside the if, so the bounds are placed again each time the pip window
        // comes back. They use the pip minimum size.
        val pipBounds = remember {
            Room.place(app.layout.pip, screens(), PIP_LEAST.width.toFloat(), PIP_LEAST.height.toFloat())
        }
        // Without saved bounds that fit, the pip window opens at the bottom-right corner at
        // 480×270.
        val pipState = rememberWindowState(
            position = pipBounds?.position() ?: WindowPosition(Alignment.BottomEnd),
            size = pipBounds?.size() ?: DpSize(480.dp, 270.dp),
        )
        // Closing only turns pip off. The window itself disappears because the if above no longer
        // holds. It is always on top, and its keys go to EscapeKeyHandler.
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
    // Shown as checked only while the window is filled and not full screen, so filling is never
    // shown during full screen.
    CheckboxItem(
        w.app.fillTheWindow,
        checked = app.filled && !app.fullScreen,
        shortcut = KeyShortcut(Key.Enter, meta = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.toggleFill() } }
    )
    // The label shows the action the click will take, based on the current full-screen state.
    Item(
        if (app.fullScreen) w.app.leaveFullScreen else w.app.enterFullScreen,
        shortcut = KeyShortcut(Key.F, ctrl = true, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleFullScreen) }
    )
    Item(w.common.back,
        shortcut = KeyShortcut(Key.LeftBracket, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner) { app.back() } }) // Command+[
    CheckboxItem(w.app.keepOnTop,
        checked = app.onTop,
        shortcut = KeyShortcut(Key.T, meta = true, alt = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.toggleOnTop(it) } })
    // The checked value is passed to togglePip, which decides whether pip actually turns on.
    CheckboxItem(w.app.menuPictureInPicture,
        checked = app.pip,
        shortcut = KeyShortcut(Key.P, ctrl = true, meta = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.togglePip(it) } })
    Separator()
    // The label names what the click will do: Show when the sidebar is shut, Hide otherwise.
    Item(if (app.layout.sidebarShut) w.app.menuShowSidebar else w.app.menuHideSidebar,
        shortcut = KeyShortcut(Key.S, ctrl = true, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleSidebar) })
    // Live TV keeps its groups state in the layout, the film pages in their own flag.
    val groups = if (app.page == Page.LiveTv) app.layout.liveGroupsShut else !app.vodGroupsOpen
    // groups is true when the groups are shut, so the label offers to show them. The item works
    // only on Live TV, Movies or Series and only while no video is being watched.
    Item(if (groups) w.app.showGroups else w.app.hideGroups,
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleGroups) },
        enabled = app.page in listOf(Page.LiveTv, Page.Movies, Page.Series) && app.watching == null,
        shortcut = KeyShortcut(Key.G, meta = true, alt = true))
    // Guide zoom: 1 shows more detail, -1 more hours, 0 the usual zoom.
    Item(w.app.guideMoreDetail,
        shortcut = KeyShortcut(Key.Equals, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(1) } })
    Item(w.app.guideMoreHours,
        shortcut = KeyShortcut(Key.Minus, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(-1) } })
    Item(w.app.guideUsualZoom,
        shortcut = KeyShortcut(Key.Zero, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(0) } })
}

/**
 * Builds the whole menu bar from the app state. Without ordinary access it builds only a playlist
 * menu with one item. The Develop menu is added only in dev mode.
 */
@Composable
private fun MenuBarScope.windowAppMenuBar(
    app: AppState,
    menuOwner: Any,
) {
    // Without ordinary access only the kids playlist menu is offered.
    if (!app.ordinaryAllowed) {
        // holding is null unless the kids state is exactly a Holding, which leaves the only item
        // disabled.
        val holding = app.kidsHolding as? KidsHoldingPresentation.Holding
        Menu(text = w.app.menuPlaylist) {
            whosWatchingMenuItem(holding = holding, app = app, scope = this)
        }
        // Returns early so none of the ordinary menus are built.
        return
    }

    Menu(text = w.app.menuGo) {
        menuEntries(app, menuOwner)
    }
    Menu(text = w.app.menuView) {
        WindowMenu(app, menuOwner)
    }
    Menu(text = w.app.menuPlayback) {
        playbackMenuItems(app, menuOwner)
    }
    Menu(text = w.app.menuPlaylist) {
        accountMenuItems(this, app, menuOwner)
    }
    Menu(text = w.app.menuHelp) {
        helpMenuItems(this, app, menuOwner)
    }
    // Dev mode comes from --dev or from LORVIZO_DEV being set.
    if (app.dev) {
        Menu(text = "Develop") {
            freezeTestMenuItem(this, app, menuOwner)
        }
    }
}

/** Area of the window that can be used to drag it. */
@Composable
private fun FrameWindowScope.windowDragArea(modifier: Modifier) {
    // The drag area has no content of its own, so only the area covered by the given modifier
    // drags the window.
    WindowDraggableArea(modifier = modifier) { }
}

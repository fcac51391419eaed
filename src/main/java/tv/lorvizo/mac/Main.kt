package tv.lorvizo.mac

import androidx.compose.ui.window.application
import java.awt.Taskbar
import java.io.File
import kotlin.system.exitProcess
import tv.lorvizo.account.Crashes
import tv.lorvizo.account.Plain
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.vlc.Vlc
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.time.DeviceTime
import tv.lorvizo.words.Languages

/**
 * Flags are tried in the order below, and the first one that exits or returns decides the run.
 * Flags whose branch has no exit let the following checks and the window run after them.
 */
fun main(args: Array<String>) {
    // 24-hour or 12-hour, from this Mac's clock setting.
    DeviceTime.use24h = MacClockSetting::use24h
    // Checked before any other flag. The URL must follow it, or args[1] throws. The seconds
    // default to 10, and a non-number there throws NumberFormatException.
    if (args.firstOrNull() == "--smoke") {
        val url = args[1]
        val seconds = args.getOrNull(2)?.toInt() ?: 10
        smoke(url, seconds, args.getOrNull(3)?.toInt())
        return
    }
    // The output file is required. The count defaults to 8, and the fifth argument is split on
    // commas, giving an empty list when it is absent.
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
    // Only one source is kept: --xtream wins over --m3u, which wins over --stalker. The value is
    // null when none of them is given.
    val config =
        arg("--xtream", 3)?.let { SourceConfig.Xtream(it[0], it[1], it[2]) }
            ?: arg("--m3u", 1)?.let { SourceConfig.M3u(it[0]) }
            // Only a portal running on this Mac itself, never one on the network.
            ?: arg("--stalker", 3)?.let { v ->
                require(ThisMac.Service.isLocal(v[0])) {
                    "--stalker takes only a portal on this Mac (stubs/fake-stalker.py)"
                }
                SourceConfig.Stalker(PortalConfig(v[0].trimEnd('/'), v[1], v[2]))
            }

    // --data wins over LORVIZO_DATA, and the path is made absolute. It is null when neither is
    // given.
    val data =
        (arg("--data", 1)?.first() ?: System.getenv("LORVIZO_DATA"))?.let { File(it).absoluteFile }
    // Null when --play is absent or not a whole number.
    val startOn = arg("--play", 1)?.first()?.toIntOrNull()
    val measure = arg("--measure", 1)?.first()
    val plan = arg("--plan", 1)?.first() ?: "full"
    // --dev takes no value. LORVIZO_DEV turns dev on when it is set to anything at all.
    val dev = args.contains("--dev") || System.getenv("LORVIZO_DEV") != null
    // --api wins over LORVIZO_API. It is null when neither is given, and every drive that needs
    // it checks this itself.
    val apiBase = arg("--api", 1)?.first() ?: System.getenv("LORVIZO_API")

    // requireNotNull throws IllegalArgumentException when --server is missing, so the process
    // stops before the drive runs.
    arg("--options", 1)?.let { v ->
        optionsDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()))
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
    arg("--phase3", 1)?.let { v ->
        phase3(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()) { "--phase3 needs --server" },
            requireNotNull(apiBase) { "--phase3 needs --api" },
            arg("--d1", 1)?.first()?.let { File(it) }
        )
        exitProcess(0)
    }
    // This branch has no exit, so after the drive the remaining flags are still tried and the
    // window may still open.
    arg("--livefilm", 1)?.let { v ->
        liveFilmDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()),
            arg("--expect", 1)?.first() ?: "playing"
        )
    }
    // Ends main with a return rather than exitProcess, so the window is never started. The config
    // may be null here.
    arg("--remote", 1)?.let { v ->
        remoteDrive(File(v[0]), apiBase, config)
        return
    }
    // This branch has no exit, so later flags and the window still follow.
    arg("--reportfixes", 1)?.let { v ->
        reportFixesDrive(
            File(v[0]),
            requireNotNull(arg("--server", 1)?.first()) { "--reportfixes needs --server" }
        )
    }

    // This branch has no exit, so later flags and the window still follow.
    arg("--neverstuck", 1)?.let { v ->
        neverStuckDrive(
            File(v[0]),
            need(arg, "--neverstuck", "--server"),
            need(arg, "--neverstuck", "--backup"),
            need(arg, "--neverstuck", "--broken")
        )
    }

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
    // A value count of 0 makes the flag a bare switch, present when arg gives a non-null list.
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

    // This branch has no exit, so later flags and the window still follow.
    arg("--bigcatalogue", 1)?.let { v ->
        bigCatalogueDrive(v[0])
    }
    // With no --vod the drive gets "first". Missing or non-numeric counts become 0, and --offline
    // is a bare switch.
    arg("--matching", 1)?.let { v ->
        matchingDrive(
            File(v[0]),
            arg("--vod", 1)?.first() ?: "first",
            arg("--episodes", 1)?.first()?.toIntOrNull() ?: 0,
            arg("--search", 1)?.first()?.toIntOrNull() ?: 0,
            args.contains("--offline")
        )
    }

    // This branch has no exit, so later flags and the window still follow.
    arg("--room", 1)?.let { v ->
        roomDrive(File(v[0]), requireNotNull(arg("--server", 1)?.first()) { "--room needs --server" })
    }
    // Only handed on to the window, and null when --tryroom is absent.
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

    // This branch has no exit, so later flags and the window still follow.
    arg("--hubpaging", 1)?.let { v ->
        hubPagingDrive(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--hubpaging needs --portal" }
        )
    }
    // This branch has no exit, so later flags and the window still follow.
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

    // --language is applied above this point, so the guide and snapshot runs use the chosen
    // language. The drives earlier in main run before it is set.
    arg("--guide", 1)?.let { v ->
        guideDrive(
            File(v[0]),
            requireNotNull(arg("--portal", 1)?.first()) { "--guide needs --portal" },
            requireNotNull(arg("--server", 1)?.first()) { "--guide needs --server" }
        )
        exitProcess(0)
    }

    arg("--snapshots", 1)?.let { v ->
        val out = File(v[0])
        // Snapshots read from a source, so they stop here when none was given. The channel
        // defaults to 1.
        requireNotNull(config) { "--snapshots needs --xtream or --m3u" }
        snapshots(out, config, startOn ?: 1, apiBase)
        exitProcess(0)
    }
    // With a data folder the log lives under its Logs directory. Otherwise EventLog picks its own
    // place.
    val log = if (data != null) EventLog(File(data, "Logs")) else EventLog()
    // Wired before the crash handling below, so plain messages from there reach this log.
    Plain.log = { logPlain(log, it) }
    // A crash the last run held, written to the log.
    val crashFile = File(log.file.parentFile, "crash.json")
    // Read before install, and handed to the window along with the file.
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
        // The whole check sits in runCatching, so a platform without a dock icon only logs the
        // failure and startup goes on.
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            Taskbar.getTaskbar().iconImage = AppIcon.awt()
        }
    }.onFailure { log.add("app icon: ${it.message}") }
    // libVLC's version, or why it could not be read.
    val vlcVersion = runCatching { Vlc.version }
        .getOrElse { "missing: ${it.message}" }
    // A libVLC that cannot be loaded does not stop startup. The failure text goes into the log
    // line instead.
    log.add("LorviZo for Mac starting, libVLC $vlcVersion")
    // Runs the Compose application loop, which holds main until the application exits.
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

private fun togetherNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--together", name)
private fun adultHistoryNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--adulthistory", name)
private fun newEpisodesNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--newepisodes", name)
private fun firstRunNeed(arg: (String, Int) -> List<String>?, name: String) = need(arg, "--firstrun", name)

/** Sends an event to the log. */
private fun logPlain(log: EventLog, event: String) {
    log.add(event)
}

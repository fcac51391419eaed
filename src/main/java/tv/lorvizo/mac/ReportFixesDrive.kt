package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.player.Incidents
import tv.lorvizo.player.Refusals
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.source.PlaylistProblems
import tv.lorvizo.source.SourceConfig

/**
 * `--reportfixes` checks the error reporting for real, on this Mac, against [server]:
 *
 * A playlist that is an HTML page, one the provider refused, and one with no
 * channels in it each fail in their own words, and the event log says the same.
 *
 * A stream the provider refuses fails once: no restarts, one line in the log, a
 * "refused" incident, and the channel is remembered for the next start, which
 * tunes nothing.
 *
 * The collected events are written to `mac-events.txt` in [dir]; the process
 * exits with 1 if any check failed.
 */
fun reportFixesDrive(dir: File, server: String): Nothing = runBlocking {
    require(ThisMac.Service.isLocal(server)) { "--reportfixes takes only a server on this Mac" }
    dir.mkdirs()
    var failures = 0
    val all = StringBuilder()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun note(s: String) {
        println("reportfixes: $s")
        all.appendLine("reportfixes: $s")
    }

    fun check(what: String, ok: Boolean) {
        if (!ok) failures++
        note("${if (ok) "ok  " else "FAIL"} $what")
    }

    /** Each run starts from its own settings, and ends by reading what it wrote down. */
    suspend fun app(home: File, config: SourceConfig, block: suspend Driving.() -> Unit) {
        val log = EventLog(File(home, "Logs"))
        val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), config, true)
        val scene = ImageComposeScene(1440, 880, Density(1f), content = { App(app) { } })
        try {
            app.askingTerms = false
            Driving(app, scope, scene, dir, home, ::note).block()
        } finally {
            scene.close()
            runCatching { app.release() }
            all.append(File(home, "Logs").listFiles().orEmpty().sortedBy { it.name }.joinToString("") { it.readText() })
        }
    }

    try {
        // Each kind of failing playlist fails in its own words
        for ((kind, expected) in listOf(
            "html" to PlaylistProblems.WEB_PAGE,
            "refused" to PlaylistProblems.forStatus(401),
            "nochannels" to PlaylistProblems.NO_CHANNELS,
        )) {
            val home = Files.createTempDirectory("hq-reportfixes").toFile()
            app(home, SourceConfig.M3u("$server/m3u/$kind.m3u")) {
                val failed = until(30_000) { a.catalog.state.value is Catalog.State.Failed }
                val said = (a.catalog.state.value as? Catalog.State.Failed)?.message
                check("$kind.m3u: \"$said\"", failed && said == expected)
                val landing = scope.launch { a.startOn(null) }
                until(15_000) { landing.isCompleted }
                a.page = Page.LiveTv
                idle(3_000)
                shot("m3u-$kind")
                check("the event log says it too", events().contains("playlist failed: $expected"))
            }
            home.deleteRecursively()
        }

        // A stream the provider refuses fails once and for good
        val home = Files.createTempDirectory("hq-reportfixes").toFile()
        val incidents = mutableListOf<Pair<String, String>>()
        app(home, SourceConfig.M3u("$server/m3u/ok.m3u")) {
            check("the demo M3U loaded", until(30_000) { a.catalog.state.value is Catalog.State.Ready })
            a.live.onIncident = { kind, summary -> incidents += kind to summary }
            for ((name, status) in listOf("Demo Forbidden" to 403, "Demo Refused" to 401)) {
                val channel = a.lineup().visible.first { it.name == name }
                a.page = Page.LiveTv
                a.watchLive(channel)
                val failed = until(30_000) {
                    (a.live.status.value as? LiveSession.Status.Failed)?.refused == true
                }
                check("$name: \"${(a.live.status.value as? LiveSession.Status.Failed)?.message}\"",
                    failed && (a.live.status.value as LiveSession.Status.Failed).message == Refusals.MESSAGE)
                idle(4_000)
                val tunes = events().lines().count { it.contains("tune 0 $name: asking for the link") }
                check("$name was asked for once, not restarted: $tunes tune(s)",
                    tunes == 1 && !events().contains("$name: 4 restarts"))
                val line = events().lines().lastOrNull { it.contains("$name: refused by the provider") }?.trim()
                check("the log: $line", line != null && line.contains("(HTTP $status)"))
                val incident = incidents.lastOrNull { it.second.startsWith("$name:") }
                check("the incident: ${incident?.first} \"${incident?.second}\"",
                    incident != null && incident.first == "refused" && incident.second.contains("libvlc"))
                val map = incident?.let { Incidents.facts(it.second) }
                check("its report's facts: $map",
                    incident != null && Incidents.facts(incident.second)["http"] == "$status")
                shot("refused-$status")
            }
            check("the refused channel is remembered on this Mac: ${a.prefs.refusedChannel}",
                a.prefs.refusedChannel?.endsWith(":refused") == true)
        }
        // Next launch: startup mentions the refusal, and nothing is tuned
        app(home, SourceConfig.M3u("$server/m3u/ok.m3u")) {
            until(30_000) { a.catalog.state.value is Catalog.State.Ready }
            val landing = scope.launch { a.startOn(null) }
            until(15_000) { landing.isCompleted }
            idle(3_000)
            val said = events().lines().lastOrNull { it.contains("refused") && it.contains("last time") }?.trim()
            check("startup: $said", said != null)
            check("nothing tuned at start: ${a.live.status.value::class.simpleName}",
                !events().lines().any { it.contains("startup: resuming") })
            shot("refused-next-start")
        }
        home.deleteRecursively()
        note("failures: $failures")
    } finally {
        File(dir, "mac-events.txt").writeText(all.toString())
    }
    exitProcess(if (failures == 0) 0 else 1)
}

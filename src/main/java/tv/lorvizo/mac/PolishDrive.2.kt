package tv.lorvizo.mac

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceConfig

/**
 * Polish-lap drivers.
 * [polishDrive] runs the probe against the given directory, API and e-mail.
 * [stallPacingDrive] plays the "Demo Eight" channel from a local server and
 * prints the log lines about its stall handling.
 */
fun polishDrive(dir: File, api: String, email: String) {
    runBlocking { polishDriveBody(api, dir, email) }
}

fun stallPacingDrive(server: String) = runBlocking {
    // Localhost only.
    require(ThisMac.Service.isLocal(server)) { "--stallpacing runs only against a server on this Mac" }
    // Each run gets a fresh temporary home, so local data and the log start empty; the finally
    // block deletes it.
    val home = Files.createTempDirectory("hq-stall").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val platform: AppPlatform = MacPlatform
    val engine: VideoEngine = VlcPlayer()
    val app = AppState(
        platform, scope, log, engine, Local(home),
        SourceConfig.Xtream(server, "demo", "demo"), true,
    )
    try {
        // Wait up to a minute for the catalog to be ready.
        val ready = System.currentTimeMillis() + 60_000
        // Stops once the catalog is Ready or after 60 s. A timeout raises no error here; the Demo
        // Eight lookup below fails instead.
        while (app.catalog.state.value !is Catalog.State.Ready && System.currentTimeMillis() < ready) delay(500)
        val srv = app.allChannels().firstOrNull { it.name.startsWith("Demo Eight") }
            ?: error("no Demo Eight: run fake-xtream with --stall-refuse")
        app.play(srv)
        // Wait until the log reports a fix or a give-up, or time runs out.
        val until = System.currentTimeMillis() + 90_000
        // Re-reads the log from disk every 500 ms and stops at the first fix or give-up line, or
        // after 90 s.
        while (System.currentTimeMillis() < until &&
            matchingLines(log).none { it.contains("freeze fixed") || it.contains("stopped trying") }
        ) delay(500)
        delay(1000) // let late lines reach the log
        // Parenthesised "(shown …)" fragments are removed before printing.
        matchingLines(log).forEach { println("stallpacing: " + it.replace(Regex("""\(shown [^)]*\)"""), "")) }
    } finally {
        // runCatching keeps a failing release from skipping the temp-home deletion.
        runCatching { app.release() }
        home.deleteRecursively()
    }
}

private fun matchingLines(log: EventLog): List<String> {
    val keys = listOf(
        "Demo Eight", "picture after", "restart", "stopped trying",
        "freeze fixed", "nothing arrived",
    )
    // Reads the whole log each call and keeps lines containing any key.
    return log.file.readLines().filter { line -> keys.any { line.contains(it) } }
}

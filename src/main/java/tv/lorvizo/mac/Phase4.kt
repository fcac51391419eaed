package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.source.SourceConfig

/** Fake portal MAC address and serial number. */
val FAKE_PORTAL_MAC = "00:1A:79:12:AB:CD"
val FAKE_PORTAL_SERIAL = "123456N654321"

/**
 * Phase 4: runs the portal, server, api and subtitle checks against the given endpoints,
 * writing its output into [dir].
 */
fun phase4(dir: File, portal: String, server: String, api: String, subtitles: String) {
    // Blocks the calling thread until all checks finish; phase4Body takes dir last, not first.
    runBlocking { phase4Body(portal, server, api, subtitles, dir) }
}

/**
 * The body of phase 4: each playlist (the portal's, then the server's) loaded in an app of its own, its first
 * channel played and pictured into [dir]; then whether the account service and the subtitles service answer.
 * What it finds goes to `phase4.log` in [dir] and to the output.
 */
internal suspend fun phase4Body(portal: String, server: String, api: String, subtitles: String, dir: File) {
    require(listOf(portal, server, api, subtitles).all(ThisMac.Service::isLocal)) { "--phase4 runs only against services on this Mac" }
    dir.mkdirs()
    val said = File(dir, "phase4.log").apply { writeText("") }
    fun note(s: String) { said.appendText("$s\n"); println("phase4: $s") }
    val playlists = listOf(
        "portal" to SourceConfig.Stalker(PortalConfig(portal.trimEnd('/'), FAKE_PORTAL_MAC, FAKE_PORTAL_SERIAL)),
        "server" to SourceConfig.Xtream(server.trimEnd('/'), "demo", "demo"),
    )
    for ((name, config) in playlists) {
        val home = Files.createTempDirectory("hq-phase4").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppState(MacPlatform, scope, EventLog(File(home, "Logs")), VlcPlayer(), Local(home), config, true, api)
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
        try {
            val state = withTimeoutOrNull(30_000) { app.catalog.state.first { it !is Catalog.State.Loading } }
            note("$name: ${(state as? Catalog.State.Ready)?.let { "${it.channels.size} channels in ${it.groups.size} groups" } ?: "not loaded: $state"}")
            app.channelsIn(AppState.ALL).firstOrNull()?.let { c ->
                app.page = Page.LiveTv
                app.play(c)
                note("$name: ${c.name} ${withTimeoutOrNull(25_000) { awaitLiveStatus(app) } ?: "gave no picture"}")
            }
            Driving(app, scope, scene, dir, home, ::note).run { idle(3_000); shot("400-$name") }
        } finally {
            scene.close()
            app.release()
            File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events-$name.log"), overwrite = true)
            home.deleteRecursively()
        }
    }
    // The account service answers (401 for no one signed in), and so does the subtitles service.
    for ((name, url) in listOf("api" to "${api.trimEnd('/')}/me", "subtitles" to subtitles)) {
        note("$name: " + runCatching { (URI(url).toURL().openConnection() as HttpURLConnection).run { connectTimeout = 5_000; readTimeout = 5_000; "HTTP $responseCode" } }
            .getOrElse { "no answer (${it.message})" })
    }
}

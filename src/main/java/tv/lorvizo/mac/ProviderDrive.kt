/*
 * Drives the Mac app end to end against a service on this Mac and saves screenshots of the
 * provider card. A second client signs in over HTTP, gives the first playlist provider data and
 * approves the app's sign-in. The app then runs headlessly in an offscreen Compose scene. The
 * local helpers frame, idle, shot and scroll share one virtual clock, so render timestamps only
 * move forward. Each finding goes to both the event log and stdout, and the finally block tears
 * everything down and gathers the logs.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import java.io.File
import java.nio.file.Files

/**
 * Drives the Mac app against a service on this Mac and photographs the provider card. Writes the
 * pictures and the app's event log to [dir].
 */
fun providerDrive(dir: File, api: String, email: String) {
    runBlocking {
        // require throws before any directory or temporary home exists, so a remote api leaves
        // nothing behind.
        require(ThisMac.Service.isLocal(api)) { "--provider runs only against a service on this Mac" }
        dir.mkdirs()
        // A fresh temporary home means the app's local data and logs start empty; the finally
        // block deletes it.
        val home = Files.createTempDirectory("hq-provider").toFile()
        val log = EventLog(File(home, "Logs"))
        val account = Phone(api).also { it.signIn(email) }
        // These are nullable vars so that the finally block closes only what was created before a
        // failure.
        var app: AppState? = null
        var shown: ImageComposeScene? = null
        try {
            // If the response is empty, first() throws, and a response that is not an array fails
            // the cast; the finally block still runs in both cases.
            val playlist = (Json.parseToJsonElement(account.get("/playlists")) as JsonArray).first() as JsonObject
            val playlistId = (playlist["id"] as JsonPrimitive).content

            // Give the first playlist a typed end date and no reported value.
            account.send("PATCH", "/playlists/$playlistId", """{"provider":{"reported":null,"expires":"2026-10-30"}}""")

            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api).also { app = it }
            val scene = ImageComposeScene(1440, 880, Density(1f)) { App(a) { } }.also { shown = it }
            // The clock is a one-element array so the local functions can advance it. It counts
            // milliseconds, and render receives nanoseconds: after three frames the clock is 300
            // and render gets 300_000_000.
            val clock = LongArray(1)
            fun frame() {
                // Applies pending snapshot writes so the next render sees state changed outside
                // composition.
                Snapshot.sendApplyNotifications()
                clock[0] += 100
                scene.render(clock[0] * 1_000_000)
            }
            // Waits in real time while advancing the virtual clock by 100 per frame, so 800 ms
            // gives about eight frames.
            suspend fun idle(ms: Long) {
                val until = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < until) {
                    frame()
                    delay(100)
                }
            }
            fun shot(name: String) {
                // Six frames with 60 ms sleeps let recomposition and loading settle before one
                // more render at the same timestamp is encoded.
                repeat(6) {
                    frame()
                    Thread.sleep(60)
                }
                File(dir, "$name.png").writeBytes(scene.render(clock[0] * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
            }
            // Sends scroll-wheel events at the middle of the scene, one frame after each.
            fun scroll(events: Int) {
                repeat(events) {
                    clock[0] += 16
                    // The event lands at the centre of the 1440 by 880 scene with a vertical delta
                    // of 1, and each event moves the clock by 16.
                    scene.sendPointerEvent(PointerEventType.Scroll, Offset(720f, 440f), Offset(0f, 1f), clock[0])
                    frame()
                }
            }

            val start = a.account.start()
            account.approve(start.userCode)
            val until = System.currentTimeMillis() + 20_000
            // Polls every 200 ms for up to 20 seconds; on timeout the loop just ends and signedIn
            // still runs.
            while (!a.account.poll(start) && System.currentTimeMillis() < until) delay(200)
            a.signedIn()
            a.account.sync()
            note(log, "signed in; the card is switched ${if (a.account.providerNotes) "on" else "off"}: ${a.account.providerCard(playlistId)}")

            val end = System.currentTimeMillis() + 20_000
            // Waits up to 20 seconds for the "@all" channel list to fill, idling 300 ms per check,
            // then idles 2 more seconds.
            while (a.channelsIn("@all").isEmpty() && System.currentTimeMillis() < end) idle(300)
            idle(2000)
            a.account.sync()
            note(log, "after the load, the provider said: ${a.account.providerCard(playlistId)?.reported}")
            open(a, Page.Home)
            idle(800)
            shot("1-mac-home-typed-date")

            // Clear the typed end date.
            a.account.setProvider(playlistId, JsonObject(mapOf("expires" to JsonPrimitive(""))))
            idle(800)
            shot("2-mac-home-providers-date")
            note(log, "typed date cleared: the end is ${a.account.providerCard(playlistId)?.end}")

            open(a, Page.Settings)
            a.settingsSection = "Playlists"
            a.editingPlaylist = playlistId
            idle(800)
            scroll(12)
            shot("3-mac-playlist-provider-card")
            scroll(30)
            shot("4-mac-playlist-provider-card-more")
            scroll(30)
            shot("5-mac-playlist-provider-card-end")

            // Save notes from the Mac, then check that the account has them.
            a.account.setProvider(playlistId, JsonObject(mapOf("notes" to JsonPrimitive("Ask for Sam.\nRenews on the 1st.\nSaved on the Mac."))))
            // Reads the playlists back through the other client and checks the raw text for the
            // note's last line.
            val server = account.get("/playlists")
            note(log, "notes saved on the Mac; the account has them: ${server.contains("Saved on the Mac.")}")
            a.editingPlaylist = null
        } finally {
            // Each step runs inside runCatching, so one failing step neither skips the others nor
            // replaces the exception from the try block.
            runCatching { shown?.close() }
            runCatching { app?.account?.signOut() }
            runCatching { app?.release() }
            (File(home, "Logs").listFiles() ?: emptyArray())
                .sortedBy { it.name }
                .joinToString("") { it.readText() }
                .let { File(dir, "mac-events.txt").writeText(it) }
            // Log files are joined in name order; if the folder is missing, listFiles returns null
            // and mac-events.txt comes out empty.
            home.deleteRecursively()
        }
    }
}

/**
 * The same "provider: " line goes to the app's log and to stdout.
 */
private fun note(log: EventLog, line: String) {
    log.add("provider: $line")
    println("provider: $line")
}

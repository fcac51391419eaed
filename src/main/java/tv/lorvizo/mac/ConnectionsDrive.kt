package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog.State.Ready
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState

/**
 * A file-driven harness on a real [AppState]:
 *
 *  - signs in against [api], which must be a service on this Mac, and names the device [name];
 *  - pumps Compose frames so the app runs as it does on screen;
 *  - every 10 ticks writes `<dir>/status` with the playback status, plus `<dir>/mac-events.txt`,
 *    a copy of this instance's own event log;
 *  - reads commands from `<dir>/cmd`: `play <ch#>`, `takeover`, `stop`, `sync`, `quit`.
 *
 * All local state lives in a temporary home that is deleted when the drive ends.
 */
fun connectionsDrive(dir: File, api: String, email: String, name: String) {
    runBlocking {
        require(ThisMac.Service.isLocal(api)) { "--connections runs only against a service on this Mac" }
        dir.mkdirs()
        val home = Files.createTempDirectory("hq-connections").toFile()
        val log = EventLog(File(home, "Logs"))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
        // Compose renders nothing unless the frame clock runs, so this drive advances its own
        // clock by 100 ms per frame.
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
        var clock = 0L
        fun frame() {
            // Snapshot changes made outside composition are only seen by the scene once this runs,
            // so it goes before render.
            Snapshot.sendApplyNotifications()
            clock += 100
            // ImageComposeScene.render takes nanoseconds, so the millisecond clock is scaled:
            // after the third frame it is 300 ms, passed as 300_000_000.
            scene.render(clock * 1_000_000L)
        }

        fun note(line: String) { log.add("connections drive: $line"); println("connections drive ($name): $line") }
        // Log files are joined in name order. A missing Logs folder gives an empty string.
        fun events() = (File(home, "Logs").listFiles()?.sortedBy { it.name }?.joinToString("") { it.readText() }) ?: ""
        fun status() {
            val s = app.live.status.value
            File(dir, "status").writeText(buildString {
                append(if (s is LiveSession.Status.Failed) "failed${if (s.takeOver) " takeover" else ""}: ${s.message}" else
                    "${(s::class.simpleName ?: "").lowercase()}${app.live.channel?.let { " ${it.number} ${it.name}" } ?: ""}")
                append("\n")
            })
            // A copy of this instance's own event log.
            File(dir, "mac-events.txt").writeText(events())
        }

        val phone = Phone(api)
        try {
            phone.signIn(email)
            // Request a code, have the signed-in phone approve it, then poll until the session is
            // granted or 20 s pass.
            val s = app.account.start()
            phone.approve(s.userCode)
            val until = System.currentTimeMillis() + 20_000
            // After 20 s the drive continues even if no session was granted.
            while (!app.account.poll(s) && System.currentTimeMillis() < until) delay(200)
            app.signedIn()
            // Name the device the way onboarding's name step would.
            val jsonName = name.replace("\\", "\\\\").replace("\"", "\\\"")
            app.account.saved?.deviceId?.let { phone.send("PATCH", "/devices/$it", """{"name":"$jsonName"}""") }
            app.account.sync()
            app.playlistChanged()
            // Enter the first profile and leave the who's-watching picker.
            app.account.saved?.profiles?.firstOrNull()?.let { app.chooseProfile(it) }
            app.whosWatching = false
            app.live.muted = true
            note("signed in as $name: ${app.account.signedIn}")

            // The playlist build is async; wait for the channel list before commands name a channel.
            val ready = System.currentTimeMillis() + 30_000
            while (app.catalog.state.value !is Ready && System.currentTimeMillis() < ready) { frame(); delay(100) }
            note("channels: ${(app.catalog.state.value as? Ready)?.channels?.size}")

            val cmd = File(dir, "cmd")
            var ticks = 0L
            while (true) {
                frame()
                delay(100)
                // With a 100 ms delay per tick, this writes the status about once a second.
                if (++ticks % 10L == 0L) status()
                if (!cmd.exists()) continue
                val line = cmd.readText().trim()
                // Deleting the file after reading it makes each command run once.
                cmd.delete()
                note(line)
                // Arguments are split on single spaces. An empty file or an unknown word matches
                // no branch and is ignored.
                val parts = line.split(" ")
                when (parts[0]) {
                    "quit" -> break
                    "play" -> {
                        val ch = (app.catalog.state.value as? Ready)?.channels
                            ?.firstOrNull { it.number.toString() == parts.getOrNull(1) }
                        if (ch != null) { app.play(ch); app.live.muted = true } else note("no channel ${parts.getOrNull(1)}")
                    }
                    "stop" -> app.live.stop()
                    "takeover" -> app.live.takeOver()
                    "sync" -> { app.account.sync(); app.playlistChanged() }
                }
                // Writing the status after each command shows its effect without waiting for the
                // next tenth tick.
                status()
            }
        } finally {
            status()
            // Leave no trace: sign the account out and drop the local state.
            runCatching { app.account.signOut() }
            scene.close()
            app.release()
            scope.coroutineContext[Job]?.cancel()
            home.deleteRecursively()
        }
    }
}

package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceConfig

/**
 * Drives the app against a Stalker portal on this Mac: plays a programme that has already ended from the
 * archive, skips on, goes back to live, and leaves a picture and the event log in [dir].
 */
fun catchUpDrive(portal: String, dir: File): Unit = runBlocking {
    require(ThisMac.Service.isLocal(portal)) { "--catchup runs only against a portal on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-catchup").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val config = SourceConfig.Stalker(PortalConfig(portal.trimEnd('/'), "00:1A:79:12:AB:CD", "123456N654321"))
    val state = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), config, true)
    val scene = ImageComposeScene(width = 1440, height = 880, density = Density(1f)) { App(state) {} }
    // scene time in ms, advanced by one frame at a time
    var clock = 0L
    fun note(s: String) {
        log.add("catchup: $s")
    }
    fun frame() {
        // Pushes snapshot state written outside composition to the scene, so this frame draws
        // current state rather than the last applied one.
        Snapshot.sendApplyNotifications()
        clock += 100
        // render takes nanoseconds, so the millisecond clock is scaled; scene time moves 100 ms
        // per frame whatever the wall clock does.
        scene.render(clock * 1_000_000)
    }
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            frame()
            delay(100)
        }
    }
    fun shot(name: String) {
        // A few frames first, so pending changes are drawn in the picture.
        repeat(4) {
            frame()
            Thread.sleep(60)
        }
        File(dir, "$name.png").writeBytes(
            scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes,
        )
        note("picture $name.png")
    }
    try {
        val deadline = System.currentTimeMillis() + 20_000
        while (state.channelsIn("@all").none { it.archiveHours > 0 } && System.currentTimeMillis() < deadline) idle(300)
        // Throws NoSuchElementException if no channel with an archive appeared before the
        // deadline.
        val channel = state.channelsIn("@all").first { it.archiveHours > 0 }
        // The guide gets ten seconds past the channel deadline, 30 s from the start in all.
        while (state.catalog.nowNext(channel.id).first == null && System.currentTimeMillis() < deadline + 10_000) idle(300)
        val now = state.catalog.nowNext(channel.id).first
            ?: error("no guide for ${channel.name}")
        // Asking one minute before the current programme's start gives the programme before it,
        // which has surely ended. Guide times are epoch seconds.
        val past = state.catalog.nowNext(channel.id, now.start - 60).first
            ?: error("no past guide for ${channel.name}")
        val from = past.start + 120 // two minutes into a programme that has already ended
        note(
            "${channel.number} ${channel.name} keeps ${channel.archiveHours} h; " +
                "\"${past.title}\" began ${(System.currentTimeMillis() / 1000 - past.start) / 60} min ago " +
                "and has ended; playing from 2 min into it",
        )
        open(state, Page.LiveTv)
        state.play(channel, from)
        state.fill()
        idle(12_000)
        note(
            "behind live: ${state.live.behind.value?.let { (System.currentTimeMillis() / 1000 - it) / 60 }} min " +
                "(asked ${(System.currentTimeMillis() / 1000 - from) / 60}); " +
                "${state.player.position() / 1000} s into the recording; ${state.player.delivered} pictures",
        )
        shot("520-stalker-catch-up")

        state.live.skip(120)
        idle(3_000)
        note(
            "skipped 2 min on: ${state.live.behind.value?.let { (System.currentTimeMillis() / 1000 - it) / 60 }} min behind; " +
                "${state.player.delivered} pictures",
        )
        state.live.goLive()
        idle(3_000)
        note("back to live: behind ${state.live.behind.value}")
    } finally {
        scene.close()
        state.release()
        // The log lives under home, so it is copied out before home is deleted. This runs even
        // when the drive fails.
        File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), overwrite = true)
        home.deleteRecursively()
    }
}

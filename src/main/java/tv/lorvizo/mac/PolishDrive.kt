package tv.lorvizo.mac

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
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
import tv.lorvizo.player.SkipIntro
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Hq
import tv.lorvizo.screens.ui.POSTER
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.PosterCard
import tv.lorvizo.screens.ui.Txt
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.SourceConfig

// `--polish`: drives the real app, signed in against a service on this Mac,
// and renders each step to a picture in `dir`, with notes in polish.log.
internal fun polishDrive(api: String, dir: File, email: String) = runBlocking {
    require(ThisMac.Service.isLocal(api)) { "--polish runs only against a service on this Mac" }
    dir.mkdirs()
    // The app's data lives here and is deleted in finally.
    val home = Files.createTempDirectory("hq-polish").toFile()
    val log = EventLog(File(home, "Logs"))
    // Empties a polish.log left in dir by an earlier run.
    val said = File(dir, "polish.log").apply { writeText("") }
    fun note(s: String) {
        log.add("polish: $s")
        said.appendText("$s\n")
        println("polish: $s")
    }

    val phone = Phone(api)

    // Held outside the try so finally can release the app even when a later step throws.
    var app: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        phone.signIn(email)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api).also { app = it }
        // Sign in the way a device does: start, approve the user code from the
        // phone, then poll until it is accepted or the time is up.
        val code = a.account.start()
        phone.approve(code.userCode)
        val deadline = System.currentTimeMillis() + 20_000
        var signedIn = a.account.poll(code)
        // Polls every 200 ms for up to 20 s. The loop can end without sign-in succeeding, and the
        // walk carries on either way.
        while (!signedIn && System.currentTimeMillis() < deadline) { delay(200); signedIn = a.account.poll(code) }
        a.signedIn()
        a.account.sync()
        a.playlistChanged()
        // Watch as the first profile.
        a.account.saved?.profiles?.firstOrNull()?.let { a.chooseProfile(it) }
        // Cleared so the profile picker does not cover the pages.
        a.whosWatching = false

        // The app is rendered off screen, on a clock of its own.
        val scene = ImageComposeScene(1440, 880, density = Density(1f)) {
            App(a) {}
        }.also { shown = it }
        var clock = 0L
        fun frame() {
            // State changed outside composition, by play, open or onKey, only reaches the scene
            // once apply notifications are sent. Without this a frame can show the state from
            // before the change.
            Snapshot.sendApplyNotifications()
            clock += 100
            // scene.render takes nanoseconds while clock counts milliseconds, so clock 300 renders
            // at 300_000_000 ns. Each frame moves this clock 100 ms, whatever the wall time, so
            // animations advance in fixed steps.
            scene.render(clock * 1_000_000)
        }
        // About one frame per 100 ms of wall time, so idle(1500) renders about 15 frames and moves
        // the scene clock about 1.5 s.
        suspend fun idle(ms: Long) { val t = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < t) { frame(); delay(100) } }
        fun shot(name: String) {
            // Four extra frames, 400 ms of scene time, let the latest change finish composing
            // before the picture is taken.
            repeat(4) { frame(); Thread.sleep(60) }
            File(dir, "$name.png").writeBytes(
                scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
            note("picture $name.png")
        }
        fun key(k: Key) {
            // A full press is a KeyDown followed by a KeyUp.
            a.onKey(KeyEvent(k, KeyEventType.KeyDown))
            a.onKey(KeyEvent(k, KeyEventType.KeyUp))
            frame()
        }

        // Wait for the catalog, up to two minutes, then let the screen settle.
        val ready = System.currentTimeMillis() + 120_000
        // Rechecked every 500 ms, for up to two minutes. Ready with an empty VOD list still counts
        // as not ready.
        while (!(a.catalog.state.value is Catalog.State.Ready && a.catalog.vod.value.isNotEmpty()) &&
            System.currentTimeMillis() < ready
        ) idle(500)
        idle(9500)

        // The guide: play four channels, travel ahead in time, then step back
        // out with Escape.
        a.prefs.liveAsGuide = true
        a.open(Page.LiveTv)
        val channels = a.channelsIn(a.groupId)
        note("channels: ${channels.map { it.name }}")
        // Needs at least four channels, or indexing throws. Channel 2 is played last.
        for (c in listOf(channels[0], channels[3], channels[1], channels[2])) {
            a.play(c)
            idle(1500)
        }
        a.highlighted = channels.last().id
        a.travel(6)
        idle(1500)
        shot("guide-ahead")
        note("ahead: time travel ${a.timeTravel}, guide at ${a.guideFrom}, on ${channels.firstOrNull { it.id == a.highlighted }?.name}, playing ${a.live.channel?.name}")
        key(Key.Escape); idle(1500)
        shot("guide-esc-1")
        note("Esc 1: time travel ${a.timeTravel}, guide at ${a.guideFrom ?: "now"}, on ${channels.firstOrNull { it.id == a.highlighted }?.name}, page ${a.page}")
        key(Key.Escape); idle(1000)
        note("Esc 2: column ${a.column}, page ${a.page}, preview ${a.live.channel?.name ?: "stopped"}")
        key(Key.Escape); idle(1000)
        note("Esc 3: column ${a.column}, page ${a.page}, preview ${a.live.channel?.name ?: "stopped"}")
        // R opens the recent-channels strip.
        a.open(Page.LiveTv)
        a.play(channels[2]); a.filled = true
        idle(2000)
        note("recent channels: ${a.recentChannels().map { it.name }}")
        key(Key.R); idle(800)
        shot("recent-open")
        // recentAt is null while the strip is closed. getOrNull gives null for an index outside
        // the recent list.
        val first = a.recentAt?.let { a.recentChannels().getOrNull(it)?.name }
        note("R: strip on $first")
        key(Key.DirectionRight); idle(500)
        shot("recent-right")
        note("→: strip on ${a.recentAt?.let { a.recentChannels().getOrNull(it)?.name }}")
        val chosen = a.recentAt?.let { a.recentChannels().getOrNull(it)?.name }
        key(Key.Enter); idle(2000)
        shot("recent-chosen")
        note("Return: playing ${a.live.channel?.name} (chose $chosen), strip ${if (a.recentAt == null) "closed" else "open"}, filled ${a.filled}")
        // Open the strip again and leave it with Escape.
        key(Key.R); idle(300)
        key(Key.Escape); idle(300)
        note("R then Esc: strip ${if (a.recentAt == null) "closed" else "open"}, filled ${a.filled}")
        // Reset so the caption and Skip Intro steps start without a live channel.
        a.filled = false
        a.live.stop()

        // Captions under posters: the plain one-line text above, the poster
        // cards below, rendered to captions.png.
        val cases = listOf(
            "With Sam · S1 E2 · 3 min left",
            "With Alexandrina-Josephine · S1 E12 · 1 h 5 min left",
            "With Sam and Kit · New · S2 E3",
            "S1 E12 · 1 h 5 min left",
            "CATCH-UP  ·  1 h 5 min left",
        )
        val captions = ImageComposeScene(1000, 760, density = Density(1f)) {
            Column(
                Modifier
                    .background(Hq.Colors.background)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Txt("Before (one line)", Hq.Type.callout)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    cases.forEach { c ->
                        Column(Modifier.width(POSTER)) {
                            Txt(c, Hq.Type.caption, Modifier.padding(top = 5.dp))
                        }
                    }
                }
                Txt("After (TitleLines.underPoster)", Hq.Type.callout)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    cases.forEach { c ->
                        // Captions starting "With" are drawn as shared ones.
                        PosterCard(
                            title = "A Made-up Show", poster = null, width = POSTER,
                            onClick = {}, unwatched = 0.4f,
                            footer = c,
                            together = c.startsWith("With"),
                        )
                    }
                }
            }
        }
        // This scene has its own clock: frames at 0 to 500 ms, then the picture at 700 ms, all
        // given in nanoseconds.
        repeat(6) { captions.render(it * 100_000_000L); Thread.sleep(60) }
        File(dir, "captions.png").writeBytes(
            captions.render(700_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        captions.close()
        note("picture captions.png: ${cases.size} cases")

        // Skip Intro, watched through the app: start Breaking Bad, let it run
        // long enough to reach the intro, and look.
        val series = a.catalog.vod.value.values.flatten()
            .firstOrNull { it.kind == VodKind.Series && it.title == "Breaking Bad" }
        val source = a.catalog.source
        if (series != null && source != null) {
            val season = source.seasons(series).first { it.number == 1 }
            val episodes = source.episodes(series, season)
            a.playEpisode(series, season, episodes.first(), episodes.drop(1), 0, resume = false)
            val intro = System.currentTimeMillis() + 40_000
            // Stops at 12 s into the episode, or after 40 s of wall time if playback is slower.
            while (a.vod.position.value < 12_000 && System.currentTimeMillis() < intro) idle(500)
            shot("skip-intro")
            val seconds = a.vod.position.value / 1000
            val zone = a.intro
            // Integer division, so 12_499 ms reads as 12 s.
            note("at $seconds s: intro ${zone?.let { "${it.startMs / 1000}–${it.endMs / 1000} s" } ?: "none"}, button ${SkipIntro.showsAt(a.intro, a.vod.position.value)}")
            // Press Enter on the button.
            key(Key.Enter); idle(2500)
            shot("skip-intro-after")
            note("Return: at ${a.vod.position.value / 1000} s, button ${SkipIntro.showsAt(a.intro, a.vod.position.value)}")
            // Then the third episode, from the start.
            a.stopWatching()
            a.playEpisode(series, season, episodes[2], episodes.drop(3), 0, resume = false)
            val from = System.currentTimeMillis() + 40_000
            while (a.vod.position.value < 15_000 && System.currentTimeMillis() < from) idle(500)
            note("S1 E3 at ${a.vod.position.value / 1000} s: intro ${a.intro ?: "none"}, button ${SkipIntro.showsAt(a.intro, a.vod.position.value)}")
            a.stopWatching()
        } else note("no Breaking Bad in the playlist")
    } finally {
        // Sign out, release and clean up whether or not the walk succeeded;
        // a failure is still thrown.
        runCatching { shown?.close() }
        runCatching { app?.account?.signOut() }
        runCatching { app?.release() }
        home.deleteRecursively()
    }
}

/**
 * The polish drives.
 * [polishDrive] runs the probe against the given directory, API and e-mail.
 * [stallPacingDrive] plays the "Demo Eight" channel from a local server and
 * prints the log lines about its stall handling.
 */
fun polishDrive(dir: File, api: String, email: String) {
    polishDrive(api, dir, email)
}

fun stallPacingDrive(server: String) = runBlocking {
    // Localhost only.
    require(ThisMac.Service.isLocal(server)) { "--stallpacing runs only against a server on this Mac" }
    // Each run gets a fresh temporary home, so local data and the log start empty; the finally
    // block deletes it.
    val home = Files.createTempDirectory("hq-stall").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(
        MacPlatform, scope, log, VlcPlayer(), Local(home),
        SourceConfig.Xtream(server, "demo", "demo"), true,
    )
    try {
        // Wait up to a minute for the catalog to be ready.
        val ready = System.currentTimeMillis() + 60_000
        // Stops once the catalog is Ready or after 60 s. A timeout raises no error here; the Demo
        // Eight lookup below fails instead.
        while (app.catalog.state.value !is Catalog.State.Ready && System.currentTimeMillis() < ready) delay(500)
        val channel = app.allChannels().firstOrNull { it.name.startsWith("Demo Eight") }
            ?: error("no Demo Eight: run fake-xtream with --stall-refuse")
        app.play(channel)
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

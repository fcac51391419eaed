package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.screens.data.ChannelLogos
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.continueCards
import tv.lorvizo.screens.ui.continueSubtitle
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig

/*
 * `--behind`: the app driven without a hand against a portal on this Mac —
 * the splash, the playlist and its logos, a recording the archive keeps,
 * Resume, the preview's zoom and its keys, and, with --api and --d1, a
 * throwaway account that is deleted afterwards. Pictures and the event log
 * land in `dir`.
 */
fun behindDrive(dir: File, portal: String, api: String?, d1: File?): Unit = runBlocking {
    // Both checks run before anything is created, so a remote portal or account service never gets
    // a single request from this run.
    require(ThisMac.Service.isLocal(portal)) { "--behind runs only against a portal on this Mac" }
    require(api == null || ThisMac.Service.isLocal(api)) { "--behind takes only an account service on this Mac" }

    dir.mkdirs()
    // A fresh temporary home keeps logs, logos and the library apart from any real data folder;
    // the finally block deletes it.
    val home = Files.createTempDirectory("hq-behind").toFile()
    val log = EventLog(File(home, "Logs"))

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(
        MacPlatform,
        scope,
        log,
        VlcPlayer(),
        Local(home),
        SourceConfig.Stalker(PortalConfig(portal.trimEnd('/'), FAKE_PORTAL_MAC, FAKE_PORTAL_SERIAL)),
        true,
        api,
    )
    app.toggleMute()
    // At density 1, the 1440×880 scene saves pictures at exactly that pixel size.
    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
    var clock = 0L
    val phone = api?.let { Phone(it) }
    val email = "mac-behind-${System.currentTimeMillis() % 100000}@example.com"

    fun note(line: String) {
        log.add("behind: $line")
        println("behind: $line")
    }

    /** Advance the frame clock by `ms` and render a frame. */
    fun frame(ms: Long = 100) {
        // Pending snapshot changes made outside composition are applied first, so this frame shows
        // them.
        Snapshot.sendApplyNotifications()
        clock += ms
        // The clock counts milliseconds and render takes nanoseconds: 100 ms is 100_000_000.
        scene.render(clock * 1_000_000)
    }

    /** Render frames for `ms` of real time. */
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            frame()
            delay(100)
        }
    }

    fun save(name: String) {
        val out = File(dir, "$name.png")
        out.writeBytes(
            scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes,
        )
        note("picture $name.png")
    }

    /** Let a few frames settle, then save the picture. */
    fun shot(name: String) {
        // Four frames 100 ms apart on the frame clock, with 60 ms real sleeps, give 400 ms of
        // settling.
        repeat(4) {
            frame()
            Thread.sleep(60)
        }
        save(name)
    }

    fun key(k: Key): Boolean {
        // Only the KeyDown result is returned; the KeyUp result is ignored.
        val down = app.onKey(KeyEvent(k, KeyEventType.KeyDown))
        app.onKey(KeyEvent(k, KeyEventType.KeyUp))
        return down
    }

    /** The programme that ended before the current one on `channel`, if the
     *  guide has it. */
    fun before(channel: SourceChannel) =
        app.catalog.nowNext(channel.id).first?.let {
            // Asking at 60 before the current programme's start lands in the programme that
            // preceded it.
            app.catalog.nowNext(channel.id, it.start - 60).first
        }

    try {
        // First frame, then wait for the playlist.
        frame(16)
        save("700-splash-first-frame")
        val started = System.currentTimeMillis()
        // On timeout the run carries on, and an empty playlist shows up as 0 channels below.
        withTimeoutOrNull(20_000) {
            while (app.channelsIn("@all").isEmpty()) delay(100)
        }
        idle(1_600)
        note("playlist in ${System.currentTimeMillis() - started} ms; the splash has gone after its second")
        shot("701-home-after-splash")

        // The guide, with its logos — list and guide both.
        val channels = app.channelsIn("@all")
        idle(3_000)
        val logos = File(home, "Logos").listFiles { f -> f.name.endsWith(".logo") } ?: emptyArray()
        note("${channels.size} channels; ${logos.size} logos on disk in the data folder's Logos")
        for (c in channels) {
            val codec = c.logo?.let { ChannelLogos.get(it) }
            note(
                "${c.number} ${c.name}: " + (
                    if (codec == null) "no logo, monogram"
                    else "${codec.image.width}×${codec.image.height}, shown ${codec.crop.width}×${codec.crop.height}" +
                        " at ${codec.crop.left},${codec.crop.top}, ${if (codec.crop.dark) "light" else "dark"} plate"
                    ),
            )
        }
        open(app, Page.LiveTv)
        app.prefs.liveAsGuide = false
        shot("702-logos-on-plates-list")
        app.prefs.liveAsGuide = true
        shot("703-logos-on-plates-guide")

        // A recording the archive keeps, played by the same machinery as a film.
        val archive = channels.first { it.archiveHours > 0 }
        // The past guide is loaded from two hours ago: seconds now minus 7200.
        app.catalog.loadPast(listOf(archive), System.currentTimeMillis() / 1000 - 2 * 3600)
        withTimeoutOrNull(30_000) {
            while (before(archive) == null) {
                frame()
                delay(100)
            }
        }
        val airing = before(archive) ?: error("no past guide for ${archive.name}")
        note("${archive.name} keeps ${archive.archiveHours} h; \"${airing.title}\" has ended; playing it like a film from 3 min in")
        // 180_000 ms is 3 minutes into the programme.
        app.watchFrom(archive, airing, 180_000)
        withTimeoutOrNull(20_000) {
            while (app.watching == null) delay(100)
        }
        idle(17_000)
        note("playing: ${app.vod.status.value}, ${app.vod.position.value / 1000} s in")
        shot("704-recording-playing")

        // Leaving the player: the library keeps the spot.
        app.back()
        idle(500)
        val kept = app.library.recordings().firstOrNull()
        note("kept: ${kept?.key} at ${kept?.let { it.positionMs / 1000 }} s of ${kept?.let { it.durationMs / 1000 }} s; play ${kept?.play}")
        val onShelf = continueCards(app, null)
        note("Continue Watching: " + onShelf.map { "${it.item.title} (${continueSubtitle(it)})" })
        open(app, Page.Home)
        shot("705-home-continue-watching-catch-up")

        // Tune the channel the recording is from, and let Resume find it.
        open(app, Page.LiveTv)
        app.play(archive)
        withTimeoutOrNull(20_000) {
            while (app.resumeOffer == null) delay(100)
        }
        note("offer on tuning back: ${app.resumeOffer?.place?.item?.title} (${app.resumeOffer?.play?.start})")
        app.fill()
        shot("706-resume-offer")
        app.acceptResume()
        withTimeoutOrNull(20_000) {
            while (app.watching == null) delay(100)
        }
        idle(3_000)
        note(
            "resumed: ${app.watching?.item?.title}, asked from " +
                "${kept?.let { it.positionMs / 1000 }} s, now ${app.vod.position.value / 1000} s " +
                "(the made-up recording's TS states no length, so the clock may read off)",
        )
        shot("707-resumed")

        // The preview, filled and shrunk again, and its keys.
        app.back()
        idle(500)
        open(app, Page.LiveTv)
        app.play(archive)
        withTimeoutOrNull(20_000) {
            while (app.resumeOffer == null) delay(100)
        }
        // Clearing the offer makes the channel play as a preview instead of offering to resume.
        app.resumeOffer = null
        idle(1_500)
        note("preview spot: ${app.zoom.spot}")
        app.fill()
        // The 16 ms frame starts the zoom; 150 ms more puts it mid-growth for the picture.
        frame(16)
        note("growing at once: ${app.zoom.growing}")
        frame(150)
        save("708-zoom-growing-mid")
        idle(1_000)
        shot("709-filled")
        key(Key.Enter)
        shot("710-return-info")
        key(Key.Enter)
        shot("711-return-again-controls")
        idle(4_000)
        note("controls up: ${app.barUp}")
        key(Key.DirectionLeft)
        note("← with the controls down: channel list ${app.channelList}")
        shot("712-left-channel-list")
        // Escape closes the channel list; back then shrinks the filled preview.
        key(Key.Escape)
        app.back()
        // Three short frames let the shrink start before the 150 ms step captured mid-way.
        frame(16)
        frame(16)
        frame(16)
        frame(150)
        save("713-zoom-shrinking-mid")
        idle(1_000)
        shot("714-back-in-the-guide")

        // The account — signed in as a throwaway, read back, deleted.
        if (phone != null && d1 != null) {
            phone.signIn(email)
            val device = app.account.start()
            phone.approve(device.userCode)
            withTimeoutOrNull(20_000) {
                while (!app.account.signedIn) {
                    frame()
                    delay(100)
                }
            }
            note("signed in: ${app.account.signedIn}")
            app.doneWhoIsWatching()
            open(app, Page.Settings)
            app.settingsSection = "Account & sync"
            shot("715-signed-in-not-a-founder")

            // Make a founder of the throwaway, and read the count back through
            // the real path.
            d1sql(d1, "UPDATE accounts SET founder_code = 'MADE-UP-1', invite_code = 'MADEUP77', invites_total = 5, trial_ends_at = ${System.currentTimeMillis() + 365L * 24 * 3600 * 1000} WHERE email = '$email'")
            note("invites from the account: ${app.account.invites()}")
            open(app, Page.Home)
            idle(300)
            open(app, Page.Settings)
            app.settingsSection = "Account & sync"
            idle(1_500)
            shot("716-founder-invite-a-friend")

            // The invite overlay: its code and QR.
            app.inviting = true
            shot("717-invite-qr-and-link")
            app.inviting = false
        } else {
            note("no --api and --d1: Invite a friend not tried")
        }
    } finally {
        // The scene is closed before the app state is released.
        scene.close()
        app.release()
        // The account is deleted only if sign-in succeeded; runCatching keeps a failed delete from
        // replacing the run's own error or skipping the log copy.
        if (phone != null && app.account.signedIn) {
            runCatching { phone.deleteAccount(email) }
                .onSuccess { note("throwaway account deleted") }
                .onFailure { note("throwaway account: ${it.message}") }
        }
        // Keep the event log beside the pictures, then drop the temporary home.
        File(home, "Logs/events.log").takeIf { it.isFile }?.copyTo(File(dir, "events.log"), true)
        home.deleteRecursively()
    }
}

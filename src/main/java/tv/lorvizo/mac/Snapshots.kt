package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

import org.jetbrains.skia.EncodedImageFormat

import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.SETTINGS_SECTIONS
import tv.lorvizo.screens.ui.VodRoute
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openTitle
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.screens.ui.Legal

/**
 * Render every screen to PNG without showing a window. `--snapshots` walks the screens, plays live TV,
 * a film and catch-up, and, given a local account service, runs the sign-in checks. Each screen is
 * written to [dir] as a PNG and noted in the event log.
 */
fun snapshots(api: String?, dir: File, config: SourceConfig, channel: Int) = runBlocking {
    // A null api skips the sign-in checks; any other value must name the loopback address or
    // localhost before anything is rendered.
    require(api == null || "127.0.0.1" in api || "localhost" in api) {
        "--snapshots signs in only to a local account service"
    }
    dir.mkdirs()
    val log = EventLog()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val local = Local(Files.createTempDirectory("hq-snapshots").toFile())
    val app = AppState(MacPlatform, scope, log, VlcPlayer(), local, config, true, api)
    val w = 1440
    val h = 880
    var scene = ImageComposeScene(w, h, Density(1f)) { App(app) {} }
    // The scene's own clock, in milliseconds.
    var clock = 0L
    fun shot(name: String, frames: Int = 6) {
        // Render several frames, 100 ms apart on the scene clock, so animations have settled
        // before the picture is taken.
        repeat(frames) {
            // Send pending snapshot changes first, so state set from this thread, such as
            // app.page, reaches the scene before it draws.
            Snapshot.sendApplyNotifications()
            // The scene clock is simulated, but the player and the Default dispatcher run in real
            // time, so real time must pass between frames.
            Thread.sleep(60)
            clock += 100
            // render takes nanoseconds, so the millisecond clock is scaled by 1_000_000; six
            // frames advance it by 600 ms.
            scene.render(clock * 1_000_000)
        }
        val image = scene.render(clock * 1_000_000)
        File(dir, "$name.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        log.add("snapshot: $name.png")
    }
    // Pointer and keyboard input go through the real Compose scene, with times on the scene's own clock.
    fun pointer(type: PointerEventType, at: Offset, button: PointerButton? = null) {
        val buttons = when {
            // The button counts as held only on Press; a Release still names the button but
            // reports none pressed.
            button == PointerButton.Secondary -> PointerButtons(isSecondaryPressed = type == PointerEventType.Press)
            button == PointerButton.Primary -> PointerButtons(isPrimaryPressed = type == PointerEventType.Press)
            else -> PointerButtons()
        }
        // Each event is 16 ms after the previous one, so event times always increase.
        clock += 16
        scene.sendPointerEvent(type, at, timeMillis = clock, buttons = buttons, button = button)
    }
    fun click(at: Offset, button: PointerButton = PointerButton.Primary) {
        pointer(PointerEventType.Move, at)
        pointer(PointerEventType.Press, at, button)
        pointer(PointerEventType.Release, at, button)
    }
    fun fresh(width: Int = w, height: Int = h) {
        // Closing and recomposing drops menus, hover and other scene-held UI from the last shot,
        // while app state carries over.
        scene.close()
        // A new scene of the given size, composing the same app.
        scene = ImageComposeScene(width, height, Density(1f)) { App(app) {} }
    }
    fun key(key: Key): Boolean = app.onKey(KeyEvent(key, KeyEventType.KeyDown))
    fun state(): String = when {
        app.fullScreen -> "full screen"
        app.filled -> "fills the window"
        else -> "preview"
    }
    // Wheel events at one point of the guide, each moving by the given delta.
    fun swipe(events: Int, each: Offset) {
        repeat(events) {
            clock += 16
            scene.sendPointerEvent(PointerEventType.Scroll, Offset(900f, 600f), each, clock)
        }
    }

    // Startup must finish or the run fails; live TV may be late, and the run goes on without it.
    withTimeout(20_000) { awaitReadyCatalog(app) }
    withTimeoutOrNull(15_000) { awaitPlayingStatus(app) }
    // Start on the guide; the list is shown further on and the guide brought back afterwards.
    app.page = Page.LiveTv
    shot("01-live-tv-guide")
    app.startOn(channel)
    withTimeout(20_000) { awaitGuide(app) }
    // Video plays in real time, so this wait is wall-clock rather than scene clock.
    Thread.sleep(1500) // let the video deliver its first frame for the snapshot
    shot("02-guide-playing")
    click(Offset(1310f, 289f), PointerButton.Secondary) // right-click a programme
    shot("03-right-click-a-programme")
    fresh()
    app.prefs.liveAsGuide = false
    shot("04-list-view")
    // Hover the picture to bring up its bar, then right-click it for the picture options.
    val video = Offset(1060f, 262f)
    pointer(PointerEventType.Enter, video)
    pointer(PointerEventType.Move, video)
    shot("05-hover-shows-the-bar")
    click(video, PointerButton.Secondary)
    shot("06-right-click-the-picture-options")
    fresh()
    click(Offset(530f, 252f), PointerButton.Secondary)
    shot("07-right-click-a-channel")
    fresh()
    // Favouriting one channel makes sure a favourites list exists to right-click.
    app.toggleFavourite(app.channelsIn("@all").first())
    click(Offset(260f, 62f), PointerButton.Secondary) // right-click a favourites list
    shot("08-right-click-a-favourites-list")
    fresh()
    // Drive the list with the keyboard: arrow keys move the highlight, Return plays.
    key(Key.DirectionDown)
    key(Key.DirectionDown)
    shot("09-arrow-keys-move-the-highlight")
    key(Key.Enter)
    log.add("snapshots: Return on a channel: ${state()} (${app.live.channel?.name})")
    Thread.sleep(1500) // let the video deliver its first frame, so the screenshot is not black
    shot("10-return-fills-the-window")
    // While it fills the window, an arrow changes the channel.
    key(Key.DirectionDown)
    Thread.sleep(1200)
    shot("10b-filling-down-changes-channel-banner")
    key(Key.F) // full screen
    log.add("snapshots: F: ${state()}")
    key(Key.Escape)
    log.add("snapshots: Esc: ${state()}")
    key(Key.Escape)
    log.add("snapshots: Esc again: ${state()}, playing ${app.live.channel?.name}")
    // Back to the guide: one click on a listing previews its channel.
    app.prefs.liveAsGuide = true
    fresh()
    val nowCell = Offset(650f, 473f)
    click(nowCell)
    Thread.sleep(800)
    log.add("snapshots: one click on a guide listing: ${state()} (${app.live.channel?.name})")
    shot("10c-guide-one-click-previews")
    // Two clicks close together on the scene clock make a double click.
    click(nowCell)
    // A click spends 48 ms, so the two presses land 16 + 80 + 16 + 16 = 128 ms apart on the scene
    // clock.
    clock += 80
    click(nowCell)
    Thread.sleep(800)
    log.add("snapshots: double click on a guide listing: ${state()} (${app.live.channel?.name})")
    fresh()
    shot("10d-guide-double-click-fills-the-window")
    val middle = Offset(720f, 440f)
    click(middle)
    clock += 80
    click(middle)
    log.add("snapshots: double click on the picture filling the window: ${state()} (as Esc)")
    click(nowCell)
    clock += 80
    click(nowCell)
    fresh()
    log.add("snapshots: double click on the listing again: ${state()}")
    key(Key.F)
    log.add("snapshots: F: ${state()}")
    click(middle)
    clock += 80
    click(middle)
    log.add("snapshots: double click in full screen: ${state()}")
    app.back()
    log.add("snapshots: Back: ${state()}")
    fresh()
    // A sideways wheel and a diagonal one over the guide.
    swipe(12, Offset(0.3f, 0f))
    swipe(20, Offset(-0.9f, 0.4f))
    log.add("snapshots: sideways and diagonal swipes in the guide: time travel ${app.timeTravel}, guide at ${app.guideFrom ?: "now"}")
    shot("10e-guide-after-sideways-swipes")
    fresh()
    withTimeoutOrNull(15_000) { firstVodItems(app) }
    app.open(Page.Movies)
    shot("11-movies")
    // Throws if the catalogue has no film, which ends the run.
    val film = app.catalog.vod.value.values.flatten().first { it.kind == VodKind.Movie }
    click(Offset(292f, 374f), PointerButton.Secondary) // right-click a poster
    shot("12-right-click-a-poster")
    fresh()
    app.movieRoute = VodRoute.Category(film.categoryId, "Demo Movies 1")
    shot("13-movie-category")
    openTitle(app, film)
    shot("14-movie-details")
    app.playTitle(film)
    withTimeoutOrNull(20_000) { awaitFilmStatus(app) }
    Thread.sleep(2_000)
    // Seek, then move the pointer over the picture so the bar shows.
    app.vod.seekTo(300_000)
    Thread.sleep(2_500)
    pointer(PointerEventType.Move, Offset(900f, 500f))
    shot("15-movie-playing-with-the-bar")
    log.add("snapshots: film at ${app.vod.position.value / 1000} s of ${app.vod.length.value / 1000} s after seeking to 300 s")
    app.stopWatching()
    Thread.sleep(500)
    // Catch-up: play the newest programme of an archived channel that has already ended.
    run {
        val one = app.channelsIn("@all").first { it.archiveHours > 0 }
        // Seconds, the same unit as a programme's stop time.
        val now = System.currentTimeMillis() / 1000
        app.catalog.loadPast(listOf(one), now)
        // A timeout, or no entry for this channel, gives null and takes the branch that logs there
        // was nothing to play.
        val past = withTimeoutOrNull(10_000) {
            firstPastProgramme(app, one, now)
        }?.get(one.id)?.lastOrNull { it.stop < now && app.replayable(one, it) }
        if (past != null) {
            app.watchFrom(one, past)
            // The result only goes into the log, so a failed start still gets its screenshot.
            val ok = withTimeoutOrNull(25_000) { awaitLiveStatus(app) }
            Thread.sleep(1_500)
            pointer(PointerEventType.Move, Offset(900f, 500f))
            shot("15b-catch-up-playing")
            log.add("snapshots: catch-up of ${past.title}: $ok")
            app.stopWatching()
            Thread.sleep(500)
        } else {
            log.add("snapshots: no past programme to play from catch-up")
        }
    }
    app.open(Page.Series)
    shot("16-series")
    val show = app.catalog.vod.value.values.flatten().first { it.kind == VodKind.Series }
    openTitle(app, show)
    // Give the episodes time to load before the shot.
    Thread.sleep(2_500)
    shot("17-series-details-episodes")
    app.open(Page.Movies)
    shot("18-movies-continue-watching")
    app.open(Page.Home)
    shot("19-home")
    app.open(Page.Search)
    shot("20-search-empty")
    app.query = "demo"
    Thread.sleep(400)
    shot("21-search-demo")
    app.query = "zzzz"
    Thread.sleep(400)
    shot("22-search-nothing")
    app.query = ""
    app.open(Page.Settings)
    // One screenshot per settings section, numbered from 23 and named after the section.
    SETTINGS_SECTIONS.forEachIndexed { i, section ->
        app.settingsSection = section
        // Index 0 with a section "Live TV & Guide" gives "23-settings-live-tv-guide": runs of
        // other characters become one dash, and end dashes are trimmed.
        shot("%02d-settings-%s".format(23 + i, section.lowercase().replace(Regex("[^a-z]+"), "-").trim('-')))
    }
    app.open(Page.LiveTv)
    // Back to the channel that was asked for.
    app.channelsIn("@all").firstOrNull { it.number == channel }?.let { app.play(it) }
    withTimeoutOrNull(20_000) { awaitPlayingStatus(app) }

    // A 480 by 270 scene shows the layout at a small window size.
    fresh(480, 270)
    shot("33-small-window")
    fresh()

    if (api != null) {
        // shot and fresh go in as references, so the sign-in checks draw through the same scene
        // and scene clock.
        signInChecks(app, api, log, ::shot, ::fresh)
    }

    // Close the scene and release the player before the process ends.
    scene.close()
    // The scene is closed before the player is released.
    app.release()
    Thread.sleep(500)
}

/**
 * Runs the snapshot pass for [config] and [channel], writing into [dir], optionally against the devices API
 * at [api].
 */
fun snapshots(dir: File, config: SourceConfig, channel: Int, api: String? = null) =
    snapshots(api, dir, config, channel)

internal suspend fun signInChecks(
    app: AppState,
    api: String,
    log: EventLog,
    shot: (String, Int) -> Unit,
    fresh: (Int, Int) -> Unit,
) {
    val phone = Phone(api)

    // A throwaway account for this run, signed in from the stand-in phone.
    val address = "mac-test-${System.currentTimeMillis() % 100_000}@example.com"
    phone.signIn(address)
    app.signingIn = true
    fresh(1440, 880)
    // Wait until the sign-in code is on screen, or the app is already signed in.
    withTimeoutOrNull(10_000) {
        while (!app.account.signedIn) {
            delay(300)
            if (phone.pendingCode(app) != null) break
        }
    }
    shot("40-sign-in-qr", 12)
    // Reads the code again because the loop above keeps no value.
    val code = phone.pendingCode(app) ?: error("no sign-in code on screen")
    phone.approve(code)
    // Throws a timeout after 15 s if the phone's approval never signs the app in.
    withTimeout(15_000) { while (!app.account.signedIn) delay(300) }
    Thread.sleep(1_500)
    log.add("snapshots: signed in = ${app.account.signedIn}, profile ${app.account.profile?.name}")
    log.add("snapshots: the account's screens: ${phone.get("/devices")}")

    // A favourite toggled here reaches the account with a sync.
    val favourite = app.channelsIn("@all")[1]
    app.toggleFavourite(favourite)
    app.account.sync()
    // The favourites the service now holds, leaving out deleted ones.
    val synced = Json.parseToJsonElement(phone.get("/sync")).jsonObject["items"]!!.jsonArray
        .map { it.jsonObject }
        .filter { it["kind"]?.jsonPrimitive?.content == "favourite" && it["deleted"]?.jsonPrimitive?.content != "true" }
        .map { it["key"]!!.jsonPrimitive.content }
    log.add("snapshots: favourites in the account after a sync: ${synced.size} ($synced)")

    // A second profile, added from the phone side.
    phone.post("/profiles", """{"name":"Sam","color":"teal","kids":true}""")
    app.account.sync()
    open(app, Page.Settings)
    app.settingsSection = "Account & sync"
    shot("41-settings-account-signed-in", 10)
    // The profile picker.
    app.whosWatching = true
    shot("42-whos-watching", 6)
    app.whosWatching = false

    // The feedback path: the latest lines of the app's log go to the service.
    val sent = runCatching {
        app.account.sendFeedback(via = "Settings › Diagnostics", extra = emptyMap(), log = app.log.latest(40)).url
    }
    log.add("snapshots: feedback: ${sent.getOrElse { "failed: ${it.message}" }}")

    app.account.signOut()
    log.add("snapshots: screens after signing out: ${phone.get("/devices")}")

    // The email path: start, get a code for the address, sign in with it.
    val flow = app.account.start()
    val withCode = app.account.emailCode(address) ?: error("the local service gave no code")
    // Accepts the current disclaimer and terms versions.
    val consents = listOf("disclaimer", "terms").associateWith { Legal.read(it)?.version.orEmpty() }
    app.account.emailSignIn(flow, address, withCode, consents)
    log.add("snapshots: signed in with email = ${app.account.signedIn}; screens: ${phone.get("/devices")}")
    app.account.signOut()
    phone.deleteAccount(address)
    log.add("snapshots: throwaway account deleted")
}

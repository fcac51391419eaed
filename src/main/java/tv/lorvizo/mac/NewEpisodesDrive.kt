package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open

// Drives the new-episodes surface end to end against services on this Mac: signs in through
// the device flow, puts a show on My List, has the local server add an episode so a check
// finds it, opens a card's menu with a real right-click, then marks the show watched and
// stops following another one. A picture is saved to `dir` at each step.
fun newEpisodesDrive(dir: File, email: String, server: String, api: String) = runBlocking {
    // Adding episodes and approving sign-ins change the server's data, so only local services are
    // accepted.
    require(ThisMac.Service.isLocal(api) && ThisMac.Service.isLocal(server)) {
        "--newepisodes runs only against services on this Mac"
    }
    dir.mkdirs()
    // A fresh home keeps this run's account and library apart from any other; it is deleted in the
    // finally block.
    val home = Files.createTempDirectory("hq-newepisodes").toFile()
    val log = EventLog(File(home, "Logs"))
    // With a SupervisorJob, one failing child leaves the others running; cancelling its Job in the
    // finally block stops them all.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
    // Density 1 makes one pixel equal one dp, so fixed offsets like (298, 400) match the laid-out
    // cards.
    val scene = ImageComposeScene(width = 1440, height = 880, density = Density(1f), content = { App(app) {} })
    val clock = object { var v = 0L }
    val phone = Phone(api)
    fun note(s: String) { log.add("newepisodes: $s"); println("newepisodes: $s") }
    // Applies pending snapshot changes and renders one frame 100 ms later.
    fun frame() {
        Snapshot.sendApplyNotifications()
        clock.v += 100
        // Compose expects nanoseconds, so the millisecond clock is multiplied by 1_000_000; at 300
        // ms the frame time is 300_000_000.
        scene.render(clock.v * 1_000_000)
    }
    fun shot(name: String) {
        // Six frames move the scene clock 600 ms forward so animations settle, and the sleeps let
        // work on Dispatchers.Default finish before the picture.
        repeat(6) { frame(); Thread.sleep(60) }
        val f = File(dir, "$name.png")
        f.writeBytes(scene.render(clock.v * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        note("picture $name.png")
    }
    fun rightClick(at: Offset) {
        clock.v += 16
        scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock.v)
        scene.sendPointerEvent(PointerEventType.Press, at, button = PointerButton.Secondary,
            buttons = PointerButtons(isSecondaryPressed = true), timeMillis = clock.v)
        scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary,
            buttons = PointerButtons(), timeMillis = clock.v)
        frame()
    }
    fun cards(): List<String> = app.library.newEpisodes().map { "${it.place.item.title}: ${it.caption}" }
    try {
        // Sign in through the device flow: the phone approves the code shown on screen.
        phone.signIn(email); app.signingIn = true; frame()
        // A missing code ends this wait quietly, so the checkNotNull below fails with a clearer
        // message.
        withTimeoutOrNull(10_000) { while (app.account.pending == null) delay(200) }
        phone.approve(checkNotNull(app.account.pending?.userCode) { "no code on screen" })
        withTimeout(20_000) { while (!app.account.signedIn) delay(300) }
        app.doneWhoIsWatching()
        withTimeout(30_000) { app.catalog.state.first { it is Catalog.State.Ready } }
        app.account.sync()
        open(app, Page.Home)
        note("signed in; New episodes from the account: ${cards()}")
        shot("01-home-new-episodes-from-the-account")

        // Put the show on My List with a place saved at its last episode, then run a first check.
        val source = checkNotNull(app.catalog.source) { "no source" }
        val series = source.vodPage("s:201", 1).items.first { it.title == "Quiet Street" }
        val seasons = source.seasons(series); val last = source.episodes(series, seasons.last()).last()
        app.library.setMyList(series, true)
        app.library.savePlace(series, 600_000, 600_000, true, seasons.last(), last)
        app.newEpisodeChecks.gapOverrideMs = 1_000
        app.newEpisodeChecks.check("drive: first look", 3_600_000)
        note("first look at ${series.title}: ${app.library.follow(app.catalog.sourceFp, series.id)}; cards ${cards()}")

        // Have the local server add an episode, then check again.
        val added = URI("$server/add-episode?series=${series.id}").toURL().readBytes().toString(Charsets.UTF_8)
        note("the made-up provider added one: $added")
        // The wait of 1.5 s is longer than the 1 s gap set on the checks above.
        delay(1_500)
        app.newEpisodeChecks.check("drive: came to the front", 3_600_000)
        note("after the check: ${cards()}")
        app.account.sync()
        shot("02-home-new-on-the-mac")
        open(app, Page.Series); shot("02b-series-new-episodes"); open(app, Page.Home); frame()

        // Open the card's menu with a right-click, then move the pointer away.
        rightClick(Offset(298f, 400f))
        shot("03-new-episode-menu")
        // This timestamp is later than the right-click's, so pointer events stay in order.
        scene.sendPointerEvent(PointerEventType.Move, Offset(1300f, 100f), timeMillis = clock.v + 16)
        frame()

        // Mark as watched on the show's card.
        val first = app.library.newEpisodes().first { it.place.item.id == series.id }
        app.markWatched(first.place)
        delay(2_000)
        note("Mark as watched on ${series.title}: ${cards()}")
        // Stop following on another show's card, if there is one.
        app.library.newEpisodes().firstOrNull { it.place.item.id != series.id }?.let { other ->
            app.library.stopFollowing(other.place.fp, other.place.item)
            note("Stop following ${other.place.item.title}: ${cards()}; in My List ${app.library.inMyList(other.place.item)}")
        }
        app.account.sync()
        shot("04-home-after-the-menu")
        note("the account's follow for ${series.title}: ${app.library.follow(app.catalog.sourceFp, series.id)}")
    } finally {
        // A failed sign-out must not stop the release, the scope cancel or the removal of the
        // temporary home.
        runCatching { app.signOut() }
        // Cancelling the scope right away would cut off coroutines the sign-out started, so they
        // get one second first.
        delay(1_000)
        scene.close()
        app.release(); scope.coroutineContext[Job]?.cancel()
        home.deleteRecursively()
    }
}

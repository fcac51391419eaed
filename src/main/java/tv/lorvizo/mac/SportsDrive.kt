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
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.sports.SportsFollow

/**
 * `--sports`: drives the Sports screen against a service on this Mac, with a signed-in
 * account and its follows, writing pictures and the event log to [dir]. The groups it
 * shows and the league it follows are put back as they were before it ends.
 */
fun sportsDrive(dir: File, api: String, email: String) = runBlocking {
    // Sign-in, follows and group changes here all go to the account on that service, so only a
    // service on this Mac is accepted.
    require(ThisMac.Service.isLocal(api)) { "--sports runs only against a service on this Mac" }
    dir.mkdirs()
    val data = Files.createTempDirectory("hq-sports").toFile()
    val log = EventLog(File(data, "Logs"))
    val phone = Phone(api)
    phone.signIn(email)
    // Kept outside the try so the finally block can reach whatever state was built before a
    // failure.
    var app: AppState? = null
    var shown: ImageComposeScene? = null
    // What the run changed on the account, put back in finally when it ends before it does so itself.
    var hidden = emptyList<String>()
    var league: SportsFollow? = null
    try {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val state = AppState(MacPlatform, scope, log, VlcPlayer(), Local(data), null, true, api).also { app = it }
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(state) {} }.also { shown = it }
        var clock = 0L
        fun note(line: String) { log.add("sports: $line"); println("sports: $line") }
        // The scene clock moves 100 ms per frame and render takes nanoseconds, so after 10 frames
        // clock is 1000 and the scene renders at 1_000_000_000 ns.
        fun frame() { Snapshot.sendApplyNotifications(); clock += 100; scene.render(clock * 1_000_000) }
        suspend fun idle(ms: Long) { val stop = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < stop) { frame(); delay(100) } }
        fun shot(name: String) {
            // Four frames let pending changes recompose and lay out; the picture renders at the
            // same clock, so animations do not move on.
            repeat(4) { frame(); Thread.sleep(60) }
            val out = File(dir, "$name.png")
            out.writeBytes(scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
            note("picture $name.png")
        }
        fun board(): String = state.sports().board.sections.joinToString("  |  ") { s ->
            "${s.title}: " + s.groups.joinToString("; ") { g -> g.title + " [" + g.games.joinToString(", ") { game -> "${game.title} on " + state.sports().channels(game).joinToString("/") { it.name } } + "]" }
        }

        // Device sign-in: the phone approves the code, then poll until granted or timed out.
        val claim = state.account.start()
        phone.approve(claim.userCode)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 200 ms until granted or 20 s pass.
        while (!state.account.poll(claim) && System.currentTimeMillis() < deadline) delay(200)
        state.signedIn()
        state.account.sync()
        state.playlistChanged()
        note("signed in; showing ${state.current?.name}")

        // Wait for the guide to land, for up to two minutes.
        val ready = System.currentTimeMillis() + 120_000
        // Goes on after two minutes even if the guide is still empty or loading.
        while ((state.catalog.guide.value.isEmpty() || state.catalog.guideLoading.value) && System.currentTimeMillis() < ready) idle(500)
        val airings = state.catalog.guide.value.values.sumOf { it.size }
        val coming = state.catalog.sportsAhead.value.values.sumOf { it.size }
        note("guide in: $airings programmes for half a day, $coming that might be sport after it")
        val carried = state.library.sportsFollows()
        note("follows from the account: ${carried.map { "${it.kind} ${it.name}" + if (it.remind) " (reminders)" else "" }}")

        // Open Live TV, then choose the Sports entry.
        state.page = Page.LiveTv
        idle(1500)

        val sports = state.groupEntries().firstOrNull { it.id == "@sports" }
        if (sports != null) state.chooseGroup(sports)
        else note("no Sports entry")
        idle(2500)

        // The board as the account's marks leave it.
        note("groups: ${state.groupEntries().map { it.title }}")
        note("as the account's marks leave it: ${board()}")
        shot("mac-sports-group-hidden")

        // Show every group the account had hidden.
        hidden = state.marks.groups(state.catalog.sourceFp).filterValues { it.hidden }.keys.toList()
        hidden.forEach { state.setGroupHidden(it, false) }
        idle(2500)

        note("every group shown (${hidden.size} brought back): ${board()}")
        shot("mac-sports")

        // Follow Formula 1.
        league = SportsFollow.league("Formula 1")
        state.library.followSports(league, true)
        idle(2500)

        val boardOut = state.sports().board
        note("following Formula 1: " + boardOut.sections.map { it.title to it.groups.firstOrNull()?.title })
        shot("mac-sports-following")

        // Whether the adult channel shows any game.
        val adult = (state.catalog.state.value as? Catalog.State.Ready)?.channels?.firstOrNull { it.name == "Late Sports Night" }
        val onAdult = state.sports().board.games.flatMap { g -> g.airings.map { it.channel.key } }
        note("the adult channel (${adult?.name}) shows a game: ${adult != null && onAdult.contains(adult.id)}")

        // Home's sports row.
        state.page = Page.Home
        idle(2500)
        shot("mac-home-sports")
        note("Home's row: ${state.sports().board.forHome().map { it.title }}")

        // Put it back: unfollow, and re-hide the groups as they were.
        state.library.followSports(league, false)
        hidden.forEach { state.setGroupHidden(it, true) }
        state.account.sync()
        idle(1000)
        note("unfollowed Formula 1 and hid the group again; follows ${state.library.sportsFollows().map { it.name }}")
        hidden = emptyList(); league = null
    } finally {
        // Each step is wrapped on its own so a failing sign-out still lets release, the journal
        // copy and the cleanup run.
        runCatching { shown?.close() }
        runCatching { app?.run { league?.let { library.followSports(it, false) }; hidden.forEach { setGroupHidden(it, true) }; account.sync() } }
        runCatching { app?.account?.signOut() }
        runCatching { app?.release() }
        // listFiles gives null when Logs is missing, which yields an empty journal; files are
        // joined in name order.
        val journal = (File(data, "Logs").listFiles() ?: emptyArray()).sortedBy { it.name }.joinToString("") { it.readText() }
        File(dir, "mac-events.txt").writeText(journal)
        // Deleted only after the journal has been copied into dir.
        data.deleteRecursively()
    }
}

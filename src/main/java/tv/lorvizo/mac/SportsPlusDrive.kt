/*
 * Drives the app without a window against a service on this Mac. It signs in through a device code
 * that the phone approves, waits for the guide, follows Formula 1, saves the Sports and Home pages
 * as PNG files and checks the board, Home's row and pending sync. Rendering uses an
 * ImageComposeScene driven by a virtual clock that frame, idle and shot all share. Each check goes
 * through record, which logs ok or FAIL and counts failures. The finally block signs out, releases
 * the state, copies the event logs into dir and deletes the temporary home.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsHomeCard

/** Runs the SportsPlus drive for [email] against [api] into [dir],
 *  blocking until it finishes. */
fun sportsPlusDrive(dir: File, api: String, email: String) {
    // Blocks the calling thread; the drive's exceptions propagate to the caller.
    runBlocking { runSportsPlusDrive(api, dir, email) }
}

/** `--sportsplus`: the sports board, its follows, their games on Home and the ones missed, signed in on a service on this Mac. */
internal suspend fun runSportsPlusDrive(api: String, dir: File, email: String) = SportsPlusRun(api, dir, email).drive()

// The run behind sportsPlusDrive: its steps, per-frame rendering helpers, the idle wait,
// screenshot capture, and the text summaries of the sports state.
internal class SportsPlusRun(
    private val api: String,
    private val dir: File,
    private val email: String,
) {
    /** Signs in from the phone, follows Formula 1 and checks the board, Home's row and the missed games; then puts it back. */
    suspend fun drive() {
        // Throws IllegalArgumentException before dir or the temporary home is created.
        require(ThisMac.Service.isLocal(api)) { "--sportsplus runs only against a service on this Mac" }
        dir.mkdirs()
        // Temporary home for local data and logs; it is deleted after the logs are copied out.
        val home = Files.createTempDirectory("hq-sportsplus").toFile()
        val log = EventLog(File(home, "Logs"))
        val phone = Phone(api).also { it.signIn(email) }
        val failures = Ref.IntRef()
        // Stays null if the AppState constructor throws, so the finally block then has nothing to
        // sign out or release.
        var kept: AppState? = null
        try {
            val a = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), log, VlcPlayer(), Local(home), null, true, api)
            kept = a
            val scene = ImageComposeScene(1440, 880, Density(1f)) { app(a) }
            val clock = Ref.LongRef()
            val claim = a.account.start()
            // The phone approves the claim's user code. Polling runs every 200 ms for up to 20 s,
            // and the run goes on as signed in even if no poll succeeded.
            phone.approve(claim.userCode)
            val until = System.currentTimeMillis() + 20_000
            while (!a.account.poll(claim) && System.currentTimeMillis() < until) delay(200)
            a.signedIn()
            a.account.sync()
            a.playlistChanged()
            a.doneWhoIsWatching()
            val ready = System.currentTimeMillis() + 120_000
            // Keeps rendering for up to 120 s until the guide is non-empty and no longer loading.
            // On timeout, the next check fails only if the board has no games.
            while ((a.catalog.guide.value.isEmpty() || a.catalog.guideLoading.value) && System.currentTimeMillis() < ready) idle(clock, scene, 500)
            record(failures, log, "the guide holds games (${a.sports().board.games.size})", a.sports().board.games.isNotEmpty())
            note(log, "games: ${games(a)}")

            val league = SportsFollow.league("Formula 1")
            a.library.followSports(league, true)
            open(a, Page.Sports)
            idle(clock, scene, 2500)
            shot(dir, scene, clock, log, "sportsplus-board")
            // Passes only when the first group of the first board section is titled Formula 1.
            record(failures, log, "the followed league leads the board (${a.sports().board.sections.map { it.title }})",
                a.sports().board.sections.firstOrNull()?.groups?.firstOrNull()?.title == "Formula 1")
            // Keeps the Home games that have at least one channel and pairs each with the first
            // follow covering it. That first call throws NoSuchElementException when no follow
            // covers a game.
            val cards = a.sports().let { s -> s.board.forHome().filter { s.channels(it).isNotEmpty() } }
                .map { g -> SportsHomeCard(a.library.sportsFollows().first { it.covers(g) }, g, null) }
            note(log, "Home's cards: ${cards.joinToString(" | ") { cardLabel(it) }}")
            note(log, "missed: ${missed(a)}")
            open(a, Page.Home)
            idle(clock, scene, 2500)
            shot(dir, scene, clock, log, "sportsplus-home")
            record(failures, log, "Home's row is the followed league's games",
                a.sports().board.forHome().let { row -> row.isNotEmpty() && row.all { it.league == "Formula 1" } })

            a.library.followSports(league, false)
            a.account.sync()
            // Passes when nothing of kind sports is left pending after the sync.
            record(failures, log, "unfollowed and synced (unsent ${a.store.pending().map { it.key }})", a.store.pending().none { it.kind == "sports" })
            note(log, if (failures.element == 0) "all ok" else "${failures.element} failed")
            scene.close()
        } finally {
            // Each cleanup step sits in runCatching, so a failure there still lets the log copy
            // and the delete run.
            runCatching { kept?.account?.signOut() }
            runCatching { kept?.release() }
            // Joins the log files in name order. If Logs was never made, listFiles gives null and
            // the output file is empty.
            File(dir, "mac-events.txt").writeText((File(home, "Logs").listFiles() ?: emptyArray()).sortedBy { it.name }.joinToString("") { text(it) })
            home.deleteRecursively()
        }
    }

    private fun note(log: EventLog, message: String) {
        log.add("sportsplus: " + message)
        println("sportsplus: " + message)
    }

    private fun record(failures: Ref.IntRef, log: EventLog, what: String, ok: Boolean) {
        if (!ok) failures.element++
        note(log, (if (ok) "ok  " else "FAIL") + " " + what)
    }

    // Flushes snapshot writes so the next render recomposes with them, then moves the clock 100 ms
    // and renders at that time in nanoseconds. For example, after 25 frames the render time is
    // 2_500_000_000.
    private fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
        Snapshot.sendApplyNotifications()
        clock.element += 100L
        scene.render(clock.element * 1_000_000)
    }

    // Runs about one frame per 100 ms of wall time, so idling 2500 ms moves the virtual clock
    // about 2.5 s.
    private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            frame(clock, scene)
            delay(100)
        }
    }

    private fun shot(dir: File, scene: ImageComposeScene, clock: Ref.LongRef, log: EventLog, name: String) {
        // Four frames 60 ms apart let state settle, and the captured render reuses the current
        // clock time.
        repeat(4) { frame(clock, scene); Thread.sleep(60) }
        val out = File(dir, "$name.png")
        val data = scene.render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
        out.writeBytes(data.bytes)
        note(log, "picture $name.png")
    }

    private fun games(a: AppState): String = a.sports().board.games.joinToString(" | ") {
        "${it.title} [${it.status} score=${it.score} hidden=${it.scoreHidden} clock=${it.clock} crests=${it.logos.size}]"
    }

    private fun missed(a: AppState): String = a.missed().cards.joinToString(" | ") {
        "${it.game.title} on ${a.missed().channel(it)?.name} score=${it.game.score} until=${it.until}"
    }

    @Composable
    private fun app(a: AppState) {
        App(a) {}
    }

    // Uses the series title when there is no game, and judges liveness at the current epoch
    // second.
    private fun cardLabel(card: SportsHomeCard): CharSequence =
        "${card.follow.name} -> ${card.game?.title ?: card.series?.title} live=${card.isLive(System.currentTimeMillis() / 1000)}"

    private fun skipTarget(target: FindTarget) = Unit

    private fun skipOtherTarget(target: FindTarget) = Unit

    private fun text(file: File): CharSequence = file.readText()
}

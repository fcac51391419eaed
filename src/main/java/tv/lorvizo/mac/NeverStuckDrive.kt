package tv.lorvizo.mac

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import java.io.File
import java.net.URI
import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.EncodedImageFormat

import tv.lorvizo.account.CheckReport
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Hq
import tv.lorvizo.screens.ui.PlaylistCheckPanel
import tv.lorvizo.source.SourceConfig
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import tv.lorvizo.screens.ui.PillButton
import tv.lorvizo.screens.ui.Txt

/**
 * The check that the guide never leaves anyone stuck, driven against servers on this
 * Mac whose addresses can be switched off and on.
 *
 * - the main address down: the line-up loads from the backup by itself, and the event
 *   log says so;
 * - a channel whose address doesn't answer: the guide moves to another address by
 *   itself, and the log says which channel had the trouble;
 * - a slow answer from the backup doesn't take it back there;
 * - Demo Nine's three copies show as one, with the HD · 3 copies line over the player;
 * - Demo Nine HD: the reopen doesn't fix it, so it moves to its FHD copy by itself,
 *   and the log says so;
 * - the check, pointed at a playlist whose address is down: what it finds, and what is
 *   left after its fixes.
 *
 * Pictures land in `dir`; the process exits with 1 if any check failed.
 */
fun neverStuckDrive(server: String, backup: String, broken: String, dir: File): Nothing = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Checked before any address is switched, so only servers on this Mac are ever turned off.
    require(listOf(server, backup, broken).all(ThisMac.Service::isLocal)) {
        "--neverstuck takes only servers on this Mac"
    }
    dir.mkdirs()
    // A fresh home, so the run reads and writes none of the app's usual data; it is deleted in
    // finally.
    val home = Files.createTempDirectory("hq-neverstuck").toFile()
    val log = EventLog(File(home, "Logs"))
    var failures = 0
    var t = 0L
    fun note(line: String) { log.add("neverstuck: $line"); println("neverstuck: $line") }
    // A failed check is counted and the run goes on; only the exit code reports it.
    fun check(what: String, ok: Boolean) { if (!ok) failures++; note("${if (ok) "ok  " else "FAIL"} $what") }

    // Switches an address on this Mac on or off through the backup server, or through
    // the main one when the backup doesn't answer.
    val mainPort = URI(server).port
    val backupPort = URI(backup).port
    // Asks the backup first and falls back to the main server. At the start the backup switches
    // the main address down; once the backup is down, the main server switches it back up.
    fun address(port: Int, state: String): String = runCatching {
        URI("$backup/address?port=$port&state=$state").toURL().readText()
    }.getOrElse { URI("$server/address?port=$port&state=$state").toURL().readText() }

    note("main address down: " + address(mainPort, "down"))
    val options = SourceConfig.Xtream(server, "demo", "demo", backups = listOf(backup))
    // The real app, offstage, one player.
    val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), options, true)
    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(a) {} }

    // One frame per 100ms of scene time.
    fun frame() { Snapshot.sendApplyNotifications(); t += 100; scene.render(t * 1_000_000) }
    suspend fun idle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) { frame(); delay(100) }
    }
    fun shot(name: String) {
        // A few extra frames first, so changes made just before are drawn in the picture.
        repeat(4) { frame(); Thread.sleep(60) }
        File(dir, "$name.png").writeBytes(
            scene.render(t * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        note("picture $name.png")
    }
    // Wait for a condition, drawing as it goes; returns whether it came true.
    suspend fun until(ms: Long, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!what() && System.currentTimeMillis() < end) idle(250)
        // Asked once more after the loop, so a condition that came true during the last idle still
        // counts.
        return what()
    }
    // listFiles gives null when the folder doesn't exist yet; sorting by name joins the files in a
    // fixed order.
    fun events() = (File(home, "Logs").listFiles() ?: emptyArray())
        .sortedBy { it.name }.joinToString("") { it.readText() }
    // Draws the content in a scene of its own until done() or ms run out, then saves it.
    fun picture(name: String, w: Int, h: Int, ms: Long = 0, done: () -> Boolean = { true },
                content: @Composable () -> Unit) {
        val sc = ImageComposeScene(w, h, Density(1f)) {
            Box(Modifier.fillMaxSize().background(Hq.Colors.background).padding(12.dp)) { content() }
        }
        var time = 0L
        val stop = System.currentTimeMillis() + ms
        do {
            Snapshot.sendApplyNotifications(); time += 100
            sc.render(time * 1_000_000); Thread.sleep(200)
        } while (!done() && System.currentTimeMillis() < stop)
        // Five more frames after done(), so the last change shows in the saved picture.
        repeat(5) {
            Snapshot.sendApplyNotifications(); time += 100
            sc.render(time * 1_000_000); Thread.sleep(60)
        }
        File(dir, "$name.png").writeBytes(
            sc.render(time * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        sc.close()
        note("picture $name.png")
    }

    try {
        // 1. The main address is down from the start: the line-up comes from the backup.
        a.askingTerms = false
        val loaded = until(90_000) { a.catalog.state.value is Catalog.State.Ready }
        check("the line-up loaded with the main address down: ${(a.catalog.state.value as? Catalog.State.Ready)?.channels?.size} channels",
              loaded)
        check("from backup address 1: ${a.catalog.source?.addressNow()}",
              a.catalog.source?.addressNow()?.startsWith("backup address 1") == true)
        check("the event log says which address answered",
              events().contains("now on backup address 1"))

        // 2. A channel whose address doesn't answer: the guide moves to another address
        //    by itself, the log says which channel had the trouble, and a slow answer
        //    from the backup doesn't take it back there.
        note("main up: " + address(mainPort, "up") + "; backup down: " + address(backupPort, "down"))
        val one = a.lineup().visible.first { it.name == "Demo One" }
        a.watchLive(one)
        val moved = until(60_000) { a.live.status.value is LiveSession.Status.Playing }
        check("Demo One plays after its address didn't answer: ${a.live.status.value::class.simpleName}, via ${a.catalog.source?.addressNow()}",
              moved && a.catalog.source?.addressNow()?.startsWith("the main address") == true)
        val said = events().lines().lastOrNull { "Demo One: its address didn't answer" in it }
        check("the log says so: " + said?.trim(), said != null)
        // until(8_000) { false } always runs the full 8 seconds and returns false, so this check
        // rests only on the address still being the main one after that wait.
        check("and a slow answer from the backup didn't take it back there",
              until(8_000) { false } || a.catalog.source?.addressNow()?.startsWith("the main address") == true)
        idle(1500)
        shot("1-backup-address-moved")

        // 3. Demo Nine's three copies: one row, and the mark on the player says how many.
        note("backup up: " + address(backupPort, "up"))
        val nine = a.lineup().visible.filter { it.name.startsWith("Demo Nine") }
        check("Demo Nine's three copies show as one: ${nine.map { it.name }}",
              nine.size == 1 && a.lineup().copies.of(nine[0].id)?.count == 3)
        // Stopped first, so the HD session starts on its own rather than replacing Demo One
        // mid-play.
        a.live.stop()
        idle(500)
        // Looked up in byId rather than visible, because the copies collapse into one row and that
        // row need not be the HD one.
        val hd = a.lineup().byId.values.first { it.name == "Demo Nine HD" }
        a.watchLive(hd)
        until(30_000) { a.live.status.value is LiveSession.Status.Playing }
        idle(1000)
        check("the banner says the copy and the count: ${a.copyBadge(hd)}",
              a.copyBadge(hd) == "HD · 3 copies")
        shot("2-copies-banner")

        // 4. Demo Nine HD: the reopen doesn't fix it, so it moves to Demo Nine FHD by
        //    itself, and the log says so.
        val fhd = until(90_000) {
            a.live.channel?.name == "Demo Nine FHD" && a.live.status.value is LiveSession.Status.Playing
        }
        check("moved to Demo Nine FHD by itself after the reopen didn't fix the freeze: now ${a.live.channel?.name}",
              fhd)
        check("said quietly: " + events().lines().lastOrNull { "moving to its copy" in it }?.trim(),
              events().contains("moving to its copy Demo Nine FHD"))
        shot("3-copies-moved")
        a.live.stop()
        idle(500)

        // 5. The check, on a playlist whose address is down: the backup answers, the
        //    account has run out, the channels want HLS and the guide wants matching again.
        val dead = "http://127.0.0.1:${minOf(mainPort + 3, 65000)}"
        val troubled = SourceConfig.Xtream(dead, "demo", "demo", backups = listOf(broken))
        val first = a.checkPlaylist(troubled)
        first.steps.forEach { note("check: ${it.state} ${it.title} · ${it.detail}${it.fix?.let { f -> " [${f.label}]" } ?: ""}") }
        check("the connection: the backup answered",
              first.steps.first { it.step == "connection" }.let { it.fix?.kind == "address" })
        check("the account: run out", first.steps.first { it.step == "account" }.state == "fail")
        check("the channels: switch to HLS",
              first.steps.first { it.step == "channels" }.let { it.fix?.value == "hls" })
        check("the guide: match it again",
              first.steps.first { it.step == "guide" }.let { it.fix?.kind == "guide" })
        picture("4-check-found", 820, 560) { CheckShown(first) }

        // Apply the fixes it offered and check again.
        val config = troubled.withStreamFormat("hls").withGuideByName(true)
        val fixed = a.checkPlaylist(config)
        fixed.steps.forEach { note("check again: ${it.state} ${it.title}") }
        check("after the fixes: the guide is well, and only Demo Two doesn't open, with no fix offered",
              fixed.steps.first { it.step == "guide" }.state == "ok" &&
              fixed.steps.first { it.step == "channels" }.let {
                  it.fix == null && "Demo Two" in it.detail && "Demo One" !in it.detail
              })
        picture("5-check-after-fixes", 820, 560) { CheckShown(fixed) }

        // 6. The check panel, drawn until the event log has a new connection check.
        val receiptsBefore = events().lines().count { "check: connection" in it }
        picture("6-check-panel", 820, 560, 90_000,
                { events().lines().count { "check: connection" in it } > receiptsBefore }) {
            PlaylistCheckPanel(a, a.playlists.first()) {}
        }

        note("failures: $failures")
        scene.close()
    } finally {
        // Puts both addresses back up even after a failure, so the servers on this Mac are left
        // usable; runCatching keeps one that doesn't answer from stopping the release and the log
        // copy.
        runCatching { address(mainPort, "up"); address(backupPort, "up") }
        runCatching { a.release() }
        // The event log lives under home, so it is copied out before home is deleted.
        File(dir, "mac-events.txt").writeText(events())
        home.deleteRecursively()
    }
    // Reached only when no step threw; an exception leaves through runBlocking after the finally
    // block instead.
    kotlin.system.exitProcess(if (failures == 0) 0 else 1)
}

/**
 * Runs the never-stuck check drive against [server], [backup] and [broken]
 * with [dir] as the working directory, blocking the calling thread.
 * Never returns normally.
 */
fun neverStuckDrive(dir: File, server: String, backup: String, broken: String): Nothing {
    // Arguments are reordered here, since the run takes dir last. It ends the process, so this
    // never returns.
    neverStuckDrive(server, backup, broken, dir)
}

/** Lists each step of [report] with a state mark, its title, optional detail and optional fix button. */
@Composable
private fun CheckShown(report: CheckReport) {
    Column {
        report.steps.forEach { s ->
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Any state other than ok, fail or warn shows a dash; the fixed 22dp width keeps
                // titles aligned across rows.
                Txt(
                    when (s.state) {
                        "ok" -> "\u2713"
                        "fail" -> "\u2715"
                        "warn" -> "!"
                        else -> "\u2013"
                    },
                    Hq.Type.body,
                    Modifier.width(22.dp),
                )
                // Weight 1 gives the text all remaining width, keeping any fix button at the row's
                // end.
                Column(Modifier.weight(1f)) {
                    Txt(s.title, Hq.Type.body, maxLines = 2)
                    if (s.detail.isNotEmpty()) {
                        Txt(s.detail, Hq.Type.callout, maxLines = 4)
                    }
                }
                s.fix?.let { f ->
                    PillButton(f.label, {}, false)
                }
            }
        }
    }
}

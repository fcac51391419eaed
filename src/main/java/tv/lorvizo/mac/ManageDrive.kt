package tv.lorvizo.mac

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
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.setGroupShown

/**
 * Drives the Mac app's group manager, signed in to a service on this Mac: pictures Settings' Live TV
 * and the group listing, optionally hides one group (synced to the account item), then opens the
 * channels of a shown group. Pictures and the collected event log are written to [dir].
 */
fun manageDrive(dir: File, api: String, email: String, hide: String?): Unit = runBlocking {
    require(ThisMac.Service.isLocal(api)) { "--manage runs only against a service on this Mac" }
    dir.mkdirs()
    // A fresh temporary home keeps this run's app data apart from any other and is deleted in the
    // finally block.
    val home = Files.createTempDirectory("hq-manage").toFile()
    val log = EventLog(File(home, "Logs"))
    val phone = Phone(api).also { it.signIn(email) }
    // Kept outside the try so the finally block can sign out and release whatever was built, and
    // skip both if construction failed.
    var opened: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        val app = AppState(
            MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default),
            log, VlcPlayer(), Local(home), null, true, api,
        ).also { opened = it }
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }.also { shown = it }
        val clock = Ref.LongRef()

        val start = app.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20_000
        // Polls every 200 ms for up to 20 s, then goes on even if approval never arrived.
        while (!app.account.poll(start) && System.currentTimeMillis() < until) delay(200)
        app.signedIn()
        app.account.sync()
        app.playlistChanged()

        // Give the catalog up to two minutes to load, rendering meanwhile.
        val loadBy = System.currentTimeMillis() + 120_000
        while (app.catalog.state.value !is Catalog.State.Ready && System.currentTimeMillis() < loadBy) {
            idle(clock, scene, 500)
        }
        val state = app.catalog.state.value as? Catalog.State.Ready
            ?: error("${app.current?.name} didn't load: ${app.catalog.state.value}")
        val fp = app.catalog.sourceFp

        note(log, "signed in; ${app.current?.name}: ${state.groups.size} groups; as managed here: ${say(managed(state, app, fp))}")

        // Settings, Live TV: where managing the groups starts.
        app.doneWhoIsWatching()
        app.page = Page.Settings
        app.settingsSection = "Live TV"
        idle(clock, scene, 9_500)
        shot(dir, scene, clock, log, "settings-live")

        // Open its listing, as the rows are tapped.
        app.managingGroups = true
        idle(clock, scene, 1_500)
        shot(dir, scene, clock, log, "manage")

        if (hide != null) {
            // Throws NoSuchElementException if no managed group has exactly this title.
            val group = managed(state, app, fp).first { it.title == hide }
            setGroupShown(app, fp, group, false)
            app.account.sync()
            val item = app.store.get("", "group", "$fp/${group.id}")
            // Once synced, no group change should remain queued.
            val nothingLeft = app.store.pending().none { it.kind == "group" }
            note(
                log,
                "hid $hide (${group.id}) here and synced: the account's item is " +
                    "${item?.value}, nothing left to send: $nothingLeft",
            )
            idle(clock, scene, 1_000)
            shot(dir, scene, clock, log, "manage-hidden-here")
        }

        // Open one of its groups: the channels of that group against its source.
        val group = managed(state, app, fp).first { it.shown && !it.locked }
        app.setManageGroup(group.id)
        idle(clock, scene, 1_500)
        shot(dir, scene, clock, log, "manage-channels")

        app.managingGroups = false
        app.setManageGroup(null)
    } finally {
        // Each cleanup step is wrapped so a failure still lets the log be written and the home
        // deleted.
        runCatching { shown?.close() }
        runCatching { opened?.account?.signOut() }
        runCatching { opened?.release() }
        // Log files are joined in name order. A missing Logs directory gives an empty file rather
        // than a null error.
        File(dir, "mac-events.txt").writeText(
            (File(home, "Logs").listFiles() ?: emptyArray()).sortedBy { it.name }
                .joinToString("") { it.readText() },
        )
        home.deleteRecursively()
    }
}

private fun note(log: EventLog, message: String) { log.add("manage: $message"); println("manage: $message") }

/**
 * Sends pending snapshot writes from other threads before rendering so the frame shows them. Each
 * frame advances the scene's own clock by 100 ms, passed as nanoseconds: the third frame renders
 * at 300_000_000.
 */
private fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
    Snapshot.sendApplyNotifications()
    clock.element += 100
    scene.render(clock.element * 1_000_000)
}

private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) { frame(clock, scene); delay(100) }
}

private fun shot(dir: File, scene: ImageComposeScene, clock: Ref.LongRef, log: EventLog, name: String) {
    // Four extra frames, about 60 ms apart, let recomposition and short animations settle before
    // the picture is taken.
    repeat(4) { frame(clock, scene); Thread.sleep(60) }
    val png = scene.render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
    File(dir, "$name.png").writeBytes(png.bytes)
    note(log, "picture $name.png")
}

/** The channel groups exactly as the manager shows them: the source's, marked adult by the lineup's
 *  own rules, this profile's choices over them. */
private fun managed(state: Catalog.State.Ready, app: AppState, fp: String): List<ManageLineup.Group> {
    // Adult marks come from the lineup's rules with this source's not-adult exceptions, not from
    // the source's own flags.
    val sure = AdultContent.of(state.groups, state.channels, app.library.notAdult(fp))
    return ManageLineup.groups(
        state.groups.map { it.copy(adult = it.id in sure.groups) },
        state.channels.map { it.copy(adult = it.id in sure.channels) },
        app.marks.groups(fp),
        app.marks.channels(fp),
        app.limits.adult,
    ) { app.limits.hidesGroup(fp, "live", it) }
}

private fun say(list: List<ManageLineup.Group>): String =
    list.joinToString { g -> "${g.title}${if (g.shown) "" else " (hidden)"}${if (g.locked) " (locked)" else ""}" }

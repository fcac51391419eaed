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
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.VodRoute
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind

/**
 * Drives the movies and series pages against the service on this Mac after signing
 * in through a phone: the groups render, a group renamed on the Mac is synced, and
 * switching to another playlist shows its own groups. Writes each stage as a picture
 * and the event log into [dir].
 */
fun groupsDrive(dir: File, api: String, email: String): Unit = runBlocking {
    require(ThisMac.Service.isLocal(api)) { "--groups runs only against a service on this Mac" }
    dir.mkdirs()
    // A fresh home means no earlier local state, and it is deleted at the end.
    val home = Files.createTempDirectory("hq-groups").toFile()
    val log = EventLog(File(home, "Logs"))
    val phone = Phone(api)
    phone.signIn(email)
    var app: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val a = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
        app = a
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(a) {} }.also { shown = it }
        var clock = 0L
        // The scene clock moves 100 ms per frame and render takes nanoseconds, so the third frame
        // renders at 300 ms, or 300_000_000 ns. Sending apply notifications first lets state
        // changed outside composition reach the scene.
        fun frame() { Snapshot.sendApplyNotifications(); clock += 100; scene.render(clock * 1_000_000) }
        suspend fun idle(ms: Long) { val until = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < until) { frame(); delay(100) } }
        fun note(s: String) { log.add("groups: $s"); println("groups: $s") }
        fun shot(name: String) {
            // Four frames before the picture let pending changes settle, and they move the scene
            // clock on by 400 ms.
            repeat(4) { frame(); Thread.sleep(60) }
            val f = File(dir, "$name.png")
            val data = scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)
            f.writeBytes(data!!.bytes)
            note("picture ${f.name}")
        }

        val start = a.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20_000
        // The loop polls every 200 ms for at most 20 seconds, then goes on whether or not the
        // phone's approval arrived.
        while (true) { if (a.account.poll(start)) break; if (System.currentTimeMillis() >= until) break; delay(200) }
        a.signedIn()
        a.account.sync()
        a.playlistChanged()
        note("signed in; playlists on ${a.playlists.map { it.name }}; showing ${a.current?.name} (the profile's choice ${a.prefs.chosenPlaylist})")

        // Wait until every category's titles have arrived, or give up after two minutes.
        val ready = System.currentTimeMillis() + 120_000
        while (true) {
            // An empty category list never counts as ready, and a title map at least as large as
            // the category list does.
            if (a.catalog.vodCategories.value.isNotEmpty() && a.catalog.vod.value.size >= a.catalog.vodCategories.value.size) break
            if (System.currentTimeMillis() >= ready) break
            idle(500)
        }
        a.page = Page.Movies; idle(2500)

        val movies = a.catalog.groups(VodKind.Movie)
        note("${a.current?.name}: ${movies.size} movie groups, first ${movies.take(3).map { "${it.title} (${it.count})" }}; ${a.catalog.groups(VodKind.Series).size} series groups")
        shot("movies-groups")
        note("filter \"lanterns 2\": ${a.catalog.groups(VodKind.Movie, "lanterns 2").take(5).map { it.title }}")
        // Open the third movie group, if there is one.
        movies.getOrNull(2)?.let { g ->
            a.movieRoute = VodRoute.Category(g.id, g.title); idle(1500)
            shot("movies-group-grid")
            a.movieRoute = null
        }
        // The configured groups of each kind, then the rows built from them.
        for (kind in listOf(VodKind.Movie, VodKind.Series)) {
            val marks = a.vodMarks(kind)
            val column = a.catalog.groups(kind, null, marks, true)
            note("$kind groups: ${column.map { it.title + (if (it.hidden) " (hidden)" else "") + (if (it.locked) " (locked)" else "") }}")
            val ids = a.catalog.categoriesOf(kind).map { it.id }
            val rows = VodGroups.rows(ids, marks, a.vodOpen(kind))
            note("$kind rows: ${rows.map { (id, name) -> name ?: a.catalog.vodCategories.value.first { it.id == id }.title }}")
        }

        a.page = Page.Series; idle(1500)
        shot("series-marks")
        // Rename the third movie group on this Mac and sync it.
        val third = a.catalog.groups(VodKind.Movie, null, a.vodMarks(VodKind.Movie)).getOrNull(2)
        if (third != null) {
            a.markVodGroup(VodKind.Movie, third.id) { it.copy(title = "Named on the Mac") }
            a.account.sync()
            note("renamed ${third.providerTitle} on the Mac and synced: ${a.catalog.groups(VodKind.Movie, null, a.vodMarks(VodKind.Movie)).map { it.title }}")
        }

        // Switch to another playlist, if there is one.
        a.page = Page.Movies
        val other = a.playlists.firstOrNull { it.id != a.current?.id }
        if (other != null) {
            a.choosePlaylist(other)
            idle(4000)
            note("chose ${a.current?.name}: choice ${a.prefs.chosenPlaylist}; ${a.catalog.groups(VodKind.Movie).size} movie groups")
            shot("movies-other-playlist")
            a.account.sync()
            // The profile's last playlist, as the sync left it with the account; null when it has none.
            note("synced; the account's choice is now ${a.store.get(a.account.profileId, "last", "playlist")?.value}")
        }
    } finally {
        // Each cleanup step is caught on its own so a failure still leaves the log copied and the
        // temporary home deleted.
        runCatching { shown?.close() }
        runCatching { app?.account?.signOut() }; runCatching { app?.release() }
        // A missing Logs folder gives an empty text, and files join in name order.
        val text = (File(home, "Logs").listFiles() ?: emptyArray()).sortedBy { it.name }
            .joinToString("") { it.readText() }
        File(dir, "mac-events.txt").writeText(text)
        home.deleteRecursively()
    }
}

package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.continueCards
import tv.lorvizo.screens.ui.open
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/**
 * `--adulthistory`: the account [email] made anew through the service, so no history is left from an earlier run
 * (the service's database, [d1], is not written to), this Mac signed in through the phone with [server]'s playlist plays an adult film and an ordinary one, syncs,
 * and says whether each is in Continue Watching here and in the account's items: adult titles leave no history.
 * Writes a picture of Home and the log (`mac-events.txt`) into [dir].
 */
fun adultHistoryDrive(dir: File, api: String, server: String, email: String, d1: File?) = runBlocking {
    require(ThisMac.Service.isLocal(api) && ThisMac.Service.isLocal(server)) { "--adulthistory runs only against services on this Mac" }
    dir.mkdirs()
    val home = Files.createTempDirectory("hq-adulthistory").toFile()
    val log = EventLog(File(home, "Logs"))
    fun note(s: String) { log.add("adulthistory: $s"); println("adulthistory: $s") }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), SourceConfig.Xtream(server, "demo", "demo"), true, api)
    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
    val drive = Driving(app, scope, scene, dir, home, ::note)
    val phone = Phone(api).apply { signIn(email); runCatching { deleteAccount(email) }; signIn(email) }
    try {
        val start = app.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20_000
        while (!app.account.poll(start) && System.currentTimeMillis() < until) delay(200)
        app.signedIn()
        app.whosWatching = false
        drive.until(30_000) { app.catalog.vodCategories.value.any { it.censored } }
        val src = checkNotNull(app.catalog.source) { "no playlist" }
        val cats = app.catalog.categoriesOf(VodKind.Movie)
        val adult = src.vodPage(cats.first { it.censored }.id, 1).items.first()
        val film = src.vodPage(cats.first { !it.censored }.id, 1).items.first()
        note("signed in: ${app.account.signedIn}; the adult film ${adult.title}, the film ${film.title}")
        for (item in listOf(adult, film)) {
            app.playTitle(item)
            drive.idle(6_000)
            note("played ${item.title}: ${app.vod.status.value::class.simpleName} at ${app.vod.position.value} ms")
            app.stopWatching()
        }
        app.account.sync()
        val items = phone.get("/sync")
        open(app, Page.Home)
        drive.idle(1_500)
        drive.shot("home")
        val here = continueCards(app, null).map { it.item.id }
        for (item in listOf(adult, film)) note("${item.title}: in Continue Watching ${item.id in here}, on the account ${"/movie/${item.id}\"" in items}")
        note("RESULT ${adult.id !in here && "/movie/${adult.id}\"" !in items && film.id in here && "/movie/${film.id}\"" in items}")
    } finally {
        runCatching { app.account.signOut() }
        scene.close()
        app.release()
        File(dir, "mac-events.txt").writeText(drive.events())
        home.deleteRecursively()
    }
}

/*
 * Signs this Mac in through a phone against a local service, picks a profile, and steps through
 * the "We're together" question twice, answering yes and then no. It saves PNG pictures of the
 * steps and logs notes on the way. Frames are drawn off screen in an ImageComposeScene with a fake
 * clock. Shared progress is read back through the phone's /sync after each answer. The app state,
 * scene and temporary home are released in the finally block, even when a step fails.
 */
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
import tv.lorvizo.follow.sameShow
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.TogetherMarks
import tv.lorvizo.screens.ui.continueCards
import tv.lorvizo.screens.ui.continueSubtitle
import tv.lorvizo.together.Together

/**
 * Drives the "We're together" flow on the Mac AppState against a service on this Mac,
 * signed in through a phone, and saves pictures of the steps into [dir].
 */
fun togetherDrive(dir: File, api: String, email: String, profileName: String) = runBlocking {
    require(ThisMac.Service.isLocal(api)) { "--together runs only against a service on this Mac" }
    dir.mkdirs()
    // A fresh temporary home keeps local data apart from earlier runs, and finally deletes it.
    val home = Files.createTempDirectory("hq-together").toFile()
    val log = EventLog(File(home, "Logs"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
    val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
    var clock = 0L

    val phone = Phone(api)
    fun note(s: String) { log.add("together: $s"); println("together: $s") }
    // Each frame pushes pending snapshot changes to the scene, then moves the fake clock 100 ms
    // on. render takes nanoseconds, so clock 300 renders at 300_000_000.
    fun frame() {
        Snapshot.sendApplyNotifications()
        clock += 100
        scene.render(clock * 1_000_000)
    }
    // Renders a frame about every 100 ms of real time, so idle(500) draws about five frames while
    // coroutines run.
    suspend fun idle(ms: Long) { val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) { frame(); delay(100) } }
    fun shot(name: String) {
        // Four extra frames with 60 ms pauses give pending state time to settle before the picture
        // is encoded.
        repeat(4) { frame(); Thread.sleep(60) }
        val f = File(dir, "$name.png")
        scene.render(clock * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.let { f.writeBytes(it.bytes) }
        note("picture $name.png")
    }

    try {
        phone.signIn(email)
        // Pair the Mac with the account through the phone.
        val pending = app.account.start()
        phone.approve(pending.userCode)
        val until = System.currentTimeMillis() + 20_000
        // Polls about every 500 ms until pairing succeeds or 20 s pass, and the note below reports
        // which happened.
        while (!app.account.poll(pending) && System.currentTimeMillis() < until) idle(500)
        app.signedIn()
        note("signed in: ${app.account.signedIn}")
        val profile = app.account.saved?.profiles?.firstOrNull { it.name == profileName }
            ?: error("no profile $profileName")
        app.chooseProfile(profile)
        app.account.sync()
        idle(6000)

        val mine = app.library.together()
        note("shared shows for $profileName: ${mine.map { "${it.item?.title} with ${it.others.size} more" }}")

        // Home with the shared show marked.
        app.whosWatching = false
        shot("together-01-home-marked")
        // Takes the first resumable place whose item id matches one of the shared shows.
        val place = app.library.places().firstOrNull { p -> mine.any { it.item?.id == p.item.id } }
            ?: error("no shared place to resume")
        val marks = TogetherMarks(app)
        val cards = continueCards(app, null).filter { sameShow(it.item, place.item) }
        note("continue watching: ${cards.size} card(s) of ${place.item.title}, marked ${cards.map { marks.of(it.item, it.fp) != null }}; " +
            "line \"${marks.caption(place.item, place.fp, continueSubtitle(place))}\"; " +
            "my list shared ${app.library.myList().count { marks.of(it, app.catalog.sourceFp) != null }}")
        note("shared place on the Mac: ${place.key} at ${place.positionMs} ms")

        app.resume(place)
        idle(800)

        // Answer the first together question with true.
        val ask1 = app.togetherAsk ?: error("no question asked")
        note("asked: ${Together.askTitle(ask1.show)}; wait for ${ask1.waitFor.size}")
        shot("together-02-asks-first")
        // The first tprogress position on the phone is read before answering, for comparison
        // afterwards.
        val before = shared(phone, "tprogress")
        // Clearing the question here means the check after the second resume only passes if a new
        // question was asked.
        app.togetherAsk = null
        ask1.play(true)
        idle(1500)
        val w1 = app.watching ?: error("nothing playing")
        // Reports playback 90 s past the resume point, so 600000 ms becomes 690000 ms.
        app.vod.onPlace(w1, place.positionMs + 90_000, place.durationMs)
        app.stopWatching()
        app.account.sync()
        idle(1500)
        val after = shared(phone, "tprogress")
        // Looks for a tpeek entry by plain substring in the raw /sync body.
        val peek = phone.get("/sync").contains("\"kind\":\"tpeek\"")
        note("after the peek: shared $before -> $after, peek note $peek")

        // Resume the same place again and answer the second question with false.
        val once = app.library.places().first { it.key == place.key }
        app.resume(once)
        idle(800)
        val ask2 = app.togetherAsk ?: error("no question the second time")
        app.togetherAsk = null
        ask2.play(false)
        idle(1500)
        val w2 = app.watching ?: error("nothing playing")
        app.vod.onPlace(w2, place.positionMs + 30_000, place.durationMs)
        app.stopWatching()
        app.account.sync()
        idle(1500)
        note("after We're together: shared ${shared(phone, "tprogress")} (was $before)")
        shot("together-03-after")
    } finally {
        // Each cleanup step is wrapped so that one failure does not stop the rest.
        runCatching { app.stopWatching() }
        runCatching { app.account.signOut() }
        scene.close(); app.release(); home.deleteRecursively()
    }
}

/** The position of the first sync entry of the given kind, read from the phone's /sync. */
private fun shared(phone: Phone, kind: String): String? {
    // The lazy match with [^}] keeps within one flat object, so in
    // {"kind":"tprogress","positionMs":120000} it yields "120000". It gives null when no entry
    // matches.
    val re = Regex("\"kind\":\"$kind\"[^}]*?\"positionMs\":(\\d+)")
    val body = phone.get("/sync")
    return re.find(body)?.groupValues?.get(1)
}

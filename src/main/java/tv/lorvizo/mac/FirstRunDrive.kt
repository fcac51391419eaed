package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.awt.Canvas
import java.awt.event.KeyEvent
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.SourceConfig
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/** Run the first-run drive against the given portal, server, M3U and API, blocking until it is done. */
fun firstRunDrive(
    dir: File,
    portal: String,
    server: String,
    m3u: String,
    api: String,
) {
    // Blocks the caller until the drive completes; its failures surface here.
    firstRunDrive(portal, server, m3u, api, dir)
}

/**
 * First-run drive: starts a profile that has never launched the app — no
 * playlist file, no saved state, no recorded terms — and walks the first-run
 * order against servers on this Mac: the disclaimer + terms, then "What kind of
 * playlist?" (three options), then the page for each of the three kinds, each
 * loading its channels; then a throwaway account is signed in, a new portal is
 * saved to the account, deleted again from the first screen, and a playlist
 * added from the phone opens on this Mac.
 *
 * A picture of each step is written to [dir].
 */
internal fun firstRunDrive(portal: String, server: String, m3u: String, api: String, dir: File): Unit = runBlocking {
    fun note(log: EventLog, s: String) {
        log.add("firstrun: $s"); println("firstrun: $s")
    }

    // Advances the scene clock by one 100 ms frame and draws it.
    fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
        // This pushes state changes made outside composition, such as app.changePlaylist() or
        // background loads, into the snapshot so this frame draws them.
        Snapshot.sendApplyNotifications()
        clock.element += 100
        // The scene takes nanoseconds while the clock counts milliseconds: a clock of 300 renders
        // at 300_000_000 ns.
        scene.render(clock.element * 1_000_000)
    }

    // This is bounded by wall time, not scene time, so a 400 ms idle gives about four frames.
    // Background loads get real time to finish while the scene keeps drawing.
    suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            frame(clock, scene)
            delay(100)
        }
    }

    suspend fun until(
        clock: Ref.LongRef,
        scene: ImageComposeScene,
        log: EventLog,
        what: String,
        ms: Long = 30_000,
        test: () -> Boolean,
    ): Boolean {
        val end = System.currentTimeMillis() + ms
        // The condition is polled roughly every 200 ms until it holds or ms runs out.
        while (!test() && System.currentTimeMillis() < end) {
            idle(clock, scene, 200)
        }
        // The test runs once more after the deadline, so a condition that turned true on the last
        // pass still counts. Only a real timeout is logged as FAILED.
        return test().also { if (!it) note(log, "FAILED waiting for $what") }
    }

    fun shot(dir: File, scene: ImageComposeScene, clock: Ref.LongRef, log: EventLog, name: String) {
        // A few spaced frames let pending recompositions and background updates land before the
        // picture is taken.
        repeat(4) {
            frame(clock, scene)
            Thread.sleep(60)
        }
        // This renders again at the same clock time without advancing it. The !! throws if PNG
        // encoding returns null.
        File(dir, "$name.png").writeBytes(
            scene.render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes,
        )
        note(log, "picture $name.png")
    }

    // Sends each character as a key-typed event.
    fun type(source: Canvas, scene: ImageComposeScene, clock: Ref.LongRef, text: String) {
        text.forEach { c ->
            val event = KeyEvent(source, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, 0, c)
            scene.sendKeyEvent(
                ComposeKeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, false, false, false, false, event),
            )
            frame(clock, scene)
        }
    }

    // Moves the mouse to the point, then presses and releases the primary button there.
    fun click(clock: Ref.LongRef, scene: ImageComposeScene, x: Number, y: Number) {
        val at = Offset(x.toFloat(), y.toFloat())
        // Each click gets a timestamp later than the last frame. The move, press and release share
        // that one time.
        clock.element += 16
        scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clock.element)
        scene.sendPointerEvent(
            PointerEventType.Press,
            at,
            timeMillis = clock.element,
            buttons = PointerButtons(isPrimaryPressed = true),
            button = PointerButton.Primary,
        )
        // No buttons are held after the release, so the set is empty.
        scene.sendPointerEvent(
            PointerEventType.Release,
            at,
            timeMillis = clock.element,
            buttons = PointerButtons(),
            button = PointerButton.Primary,
        )
        frame(clock, scene)
    }

    // Waits for the catalog to finish and reports whether it came up ready.
    suspend fun loaded(app: AppState, clock: Ref.LongRef, scene: ImageComposeScene, log: EventLog, kind: String): Boolean {
        val ok = until(clock, scene, log, "$kind's channels") {
            // Failed also ends the wait, so a load that fails doesn't spend the full 30 s.
            app.catalog.state.value is Catalog.State.Ready || app.catalog.state.value is Catalog.State.Failed
        }
        val s = app.catalog.state.value
        note(
            log,
            "$kind: ${app.config?.kindLabel} \"${app.current?.name}\", " +
                "${(s as? Catalog.State.Ready)?.channels?.size ?: s} channels",
        )
        // This is true only if the wait didn't time out and the catalog ended Ready, not Failed.
        return ok && s is Catalog.State.Ready
    }

    // All four addresses must be local; otherwise this throws before any profile, scene or account
    // is created.
    require(listOf(portal, server, m3u, api).all { ThisMac.Service.isLocal(it) }) {
        "--firstrun runs only against servers on this Mac"
    }
    dir.mkdirs()
    // A FRESH profile every run: no playlist file, nothing saved — the very first
    // launch, whatever this machine has been used for before.
    val home = Files.createTempDirectory("hq-firstrun").toFile()
    val log = EventLog(File(home, "Logs"))
    // Local(home) keeps every saved file, including playlist.json, inside the temp profile.
    val app = AppState(
        MacPlatform,
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
        log,
        VlcPlayer(),
        Local(home),
        null,
        true,
        api,
    )
    // The size and density are fixed because every click below uses pixel coordinates from this
    // exact layout.
    val scene = ImageComposeScene(width = 1440, height = 880, density = Density(1f)) {
        App(app) {}
    }
    // Scene time in milliseconds, advanced by every frame and click.
    val clock = Ref.LongRef()
    val keySource = Canvas()
    // These are the y positions of the three kind tiles, 52 px apart, all clicked at x = 720.
    val kindTile = mapOf("Stalker portal" to 380, "Xtream Codes" to 432, "M3U playlist" to 484)
    // Throwaway account email; the account is deleted again at the end.
    val email = "mac-firstrun-${System.currentTimeMillis() % 100000}@example.com"
    // This is nullable so the cleanup tries deleting the account only once Phone exists.
    var phone: Phone? = null
    try {
        idle(clock, scene, 1000)
        // 1. The very first thing: the disclaimer with the terms, before anything else.
        note(log, "fresh start: first screen ${app.needsSetup}, signed in ${app.account.signedIn}")
        shot(dir, scene, clock, log, "01-first-screen-signed-out")
        click(clock, scene, 679, 525) // "Set up on this Mac"
        idle(clock, scene, 400)
        note(log, "Set up on this Mac instead asks for the terms: ${app.askingTerms}")
        shot(dir, scene, clock, log, "02-disclaimer-and-terms")
        click(clock, scene, 465, 706) // "I accept"
        idle(clock, scene, 400)
        note(log, "I accept: recorded \"${app.prefs.termsAccepted}\", the editor open ${app.editingPlaylist}")
        // 2. The chooser: three ways to add a playlist.
        shot(dir, scene, clock, log, "03-what-kind-of-playlist")
        // 3. Stalker. Ready-made MAC and serial ship prefilled: type only
        //    the portal itself.
        click(clock, scene, 720, kindTile.getValue("Stalker portal"))
        idle(clock, scene, 400)
        shot(dir, scene, clock, log, "04-new-stalker-portal-ready-made-mac-and-serial")
        click(clock, scene, 880, 482) // "Generate new"
        idle(clock, scene, 200)
        shot(dir, scene, clock, log, "05-generate-new")
        click(clock, scene, 720, 317)
        type(keySource, scene, clock, portal)
        shot(dir, scene, clock, log, "06-portal-address-typed")
        click(clock, scene, 514, 748)
        // A failed load doesn't stop the run; each outcome is collected into the RESULT line.
        val stalkerOk = loaded(app, clock, scene, log, "Stalker portal")
        // It is kept on this Mac and the first screen is gone.
        note(
            log,
            "kept on this Mac: ${File(home, "playlist.json").exists()}, first screen gone " +
                "${!app.needsSetup}, on ${app.page}",
        )
        shot(dir, scene, clock, log, "07-portal-loaded")
        // 4. "Change playlist" brings back the same first screen.
        app.changePlaylist()
        idle(clock, scene, 400)
        note(log, "changed: first screen ${app.needsSetup}")
        // Terms were accepted: the chooser opens the editor DIRECTLY now.
        click(clock, scene, 679, 525)
        idle(clock, scene, 400)
        note(log, "terms already accepted, so straight to the editor: ${app.editingPlaylist} (terms asked ${app.askingTerms})")
        click(clock, scene, 720, kindTile.getValue("Xtream Codes"))
        idle(clock, scene, 400)
        // 5. Xtream. The loaded playlist's name should be the one typed here.
        click(clock, scene, 720, 252) // name
        type(keySource, scene, clock, "Made-up Xtream")
        click(clock, scene, 720, 364) // server
        type(keySource, scene, clock, server)
        click(clock, scene, 720, 425) // username
        type(keySource, scene, clock, "demo")
        click(clock, scene, 720, 486) // password
        type(keySource, scene, clock, "demo")
        shot(dir, scene, clock, log, "08-xtream-typed")
        click(clock, scene, 514, 700)
        val xtreamOk = loaded(app, clock, scene, log, "Xtream Codes")
        note(log, "its name kept: \"${app.current?.name}\"")
        shot(dir, scene, clock, log, "09-xtream-loaded")
        // 6. M3U: only the address is typed here.
        app.changePlaylist()
        idle(clock, scene, 400)
        click(clock, scene, 679, 525) // "Set up on this Mac" -> chooser -> M3U
        idle(clock, scene, 400)
        click(clock, scene, 720, kindTile.getValue("M3U playlist"))
        idle(clock, scene, 400)
        click(clock, scene, 720, 394)
        type(keySource, scene, clock, m3u)
        shot(dir, scene, clock, log, "10-m3u-typed")
        click(clock, scene, 514, 669)
        val m3uOk = loaded(app, clock, scene, log, "M3U playlist")
        shot(dir, scene, clock, log, "11-m3u-loaded")
        app.changePlaylist()
        idle(clock, scene, 400)
        // 7. Now an account. Created through the API, signed in through THIS
        //    Mac's first screen.
        phone = Phone(api)
        phone.signIn(email)
        click(clock, scene, 520, 525) // "Sign in to Account"
        until(clock, scene, log, "a code to approve") { app.account.pending?.userCode != null }
        // The !! throws if no code arrived in time; the finally block still cleans up.
        val pending = app.account.pending!!
        phone.approve(pending.userCode)
        until(clock, scene, log, "signed in") { app.account.signedIn && !app.signingIn }
        idle(clock, scene, 1000)
        note(log, "signed in: first screen ${app.needsSetup}, the account's playlists ${app.account.saved?.playlists?.size}")
        shot(dir, scene, clock, log, "12-first-screen-signed-in")
        // 8. Another way in: with the account connected, the kind-chooser opens the
        //    editor DIRECTLY — no disclaimer a second time — and a portal saved
        //    here goes to the account.
        click(clock, scene, 543, 501) // "Add a playlist" on the signed-in first screen
        idle(clock, scene, 400)
        note(log, "Add a playlist, signed in: no terms asked (${app.askingTerms}), the editor open ${app.editingPlaylist}")
        click(clock, scene, 720, kindTile.getValue("Stalker portal"))
        idle(clock, scene, 400)
        shot(dir, scene, clock, log, "13-new-portal-saved-to-the-account")
        click(clock, scene, 720, 205)
        type(keySource, scene, clock, "Made-up Portal")
        click(clock, scene, 720, 317)
        type(keySource, scene, clock, portal)
        click(clock, scene, 514, 748)
        val signedInOk = loaded(app, clock, scene, log, "Stalker portal, signed in")
        // It should be in the account, but not in this Mac's own playlist file.
        val remote = phone.get("/playlists").let { Json.parseToJsonElement(it).jsonArray }.map { it.jsonObject }
        note(
            log,
            "the account has ${remote.map { "${it["name"]!!.jsonPrimitive.content} (${it["kind"]?.jsonPrimitive?.content})" }}; " +
                "this Mac's own playlist file ${File(home, "playlist.json").exists()}",
        )
        shot(dir, scene, clock, log, "14-portal-in-the-account-loaded")
        // 9. Delete the account's first playlist; the first screen should show again.
        app.account.saved?.playlists?.firstOrNull()?.let { app.deletePlaylist(it) }
        idle(clock, scene, 500)
        note(log, "deleted: first screen ${app.needsSetup}")
        // 10. Then a playlist is added to the account FROM THE PHONE; the Mac
        //     should open it by itself.
        phone.post(
            "/playlists",
            "{\"name\":\"From the phone\",\"color\":3,\"position\":0,\"enabled\":true," +
                "\"updateHours\":24,\"config\":${SourceConfig.encode(SourceConfig.Xtream(server, "demo", "demo"))}}",
        )
        // Success here only means the first screen went away on its own.
        val phoneOk = until(clock, scene, log, "the phone's playlist to open") { !app.needsSetup }
        loaded(app, clock, scene, log, "added on the phone")
        shot(dir, scene, clock, log, "15-added-on-the-phone-opened")
        note(log, "RESULT stalker=$stalkerOk xtream=$xtreamOk m3u=$m3uOk account=$signedInOk phone=$phoneOk")
    } finally {
        // Always: best-effort sign-out, delete the throwaway account, clean up.
        runCatching { app.account.signOut() }
        phone?.let { p ->
            runCatching { p.deleteAccount(email) }
                .onSuccess { note(log, "throwaway account deleted") }
                .onFailure { note(log, "couldn't delete it: ${it.message}") }
        }
        scene.close()
        app.release()
        // The home directory goes last because the log writes under home/Logs and the notes above
        // still use it.
        home.deleteRecursively()
    }
}

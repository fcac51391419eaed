/*
 * Runs a headless end-to-end check of the Mac app's last-played time against a local service. A
 * Phone client approves the app's device-code sign-in. The Compose UI renders into an
 * ImageComposeScene that idle drives forward on a shared frame clock. The first channel plays
 * while accountTime reads the account export. A second AppState on the same local data then shows
 * whether that time was kept. The finally block always gathers the logs into mac-events.txt, then
 * deletes the temporary home.
 */
package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.snapshots.Snapshot
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open

/**
 * Signs a Mac app in against a service on this Mac, plays a channel, and checks
 * that the time it last played reaches the account and is kept across a relaunch.
 * The app's event logs are written to `mac-events.txt` in [dir].
 */
fun lastWatchedDrive(dir: File, api: String, email: String) = runBlocking {
    // This fails before any directory, account or app exists, so nothing needs cleaning up.
    require(ThisMac.Service.isLocal(api)) { "--lastwatched runs only against a service on this Mac" }
    dir.mkdirs()
    // This single home holds both the logs and the Local data, which is how the second launch sees
    // what the first one saved.
    val home = Files.createTempDirectory("hq-lastwatched").toFile()
    val log = EventLog(File(home, "Logs"))
    val account = Phone(api)
    account.signIn(email)

    // Declared outside the try so the finally block can close or release whatever was created
    // before a failure.
    var state: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home),
            null, true, api).also { state = it }

        // Frame time is shared across every idle call, so each render's time keeps rising even
        // between separate waits.
        val clock = Ref.LongRef()
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) { } }.also { shown = it }
        val start = app.account.start()
        // The other client approves the code the app shows, which completes the sign-in that poll
        // is waiting for.
        account.approve(start.userCode)
        val deadline = System.currentTimeMillis() + 20_000
        // The loop ends on approval or after 20 s, whichever comes first.
        while (!app.account.poll(start) && System.currentTimeMillis() < deadline) delay(200)
        app.signedIn()
        app.whosWatching = false
        app.account.sync()

        note(log, "signed in: ${app.account.signedIn}; the account's time before anything played: ${accountTime(account) ?: "none"}")
        val chanDeadline = System.currentTimeMillis() + 20_000
        // Channels arrive asynchronously, so the scene keeps rendering while they load; if none
        // arrive, first() below throws and the finally block still runs.
        while (app.channelsIn("@all").isEmpty() && System.currentTimeMillis() < chanDeadline) idle(clock, scene, 300)
        val channel = app.channelsIn("@all").first()
        open(app, Page.LiveTv)
        app.play(channel)
        // When playback began, to measure the account's time against.
        val playing = System.currentTimeMillis()
        idle(clock, scene, 45_000)
        app.account.sync()
        note(log, "after 45 s of ${channel.name} (${app.live.status.value::class.simpleName}): account ${accountTime(account) ?: "none"}")
        idle(clock, scene, 30_000)
        app.account.sync()
        val account75 = accountTime(account)
        // Integer division gives whole seconds, so a gap of 62_400 between the account's time and
        // playing prints 62.
        note(log, "after 75 s: account $account75 (${account75?.let { (it - playing) / 1_000 }} s after it began); kept ${app.account.saved?.lastPlayedAt}")
        app.release()
        // Cancelling the first scope's Job stops its coroutines before the second app starts on
        // the same data.
        scope.coroutineContext[Job]?.cancel()

        // A second launch on the same local data: the time it kept should be
        // the account's, and syncing without playing should not change it.
        val second = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default),
            log, VlcPlayer(), Local(home), null, true, api).also { state = it }
        note(log, "opened again: kept ${second.account.saved?.lastPlayedAt}, same as the account: ${second.account.saved?.lastPlayedAt == account75}")
        second.account.sync()
        note(log, "synced again without playing: account ${accountTime(account)} (unchanged: ${accountTime(account) == account75})")
        // True only when the account had a time and the reopened app kept exactly that value.
        note(log, "RESULT ${account75 != null && second.account.saved?.lastPlayedAt == account75}")
    } finally {
        runCatching { shown?.close() }
        runCatching { state?.account?.signOut() }
        runCatching { state?.release() }
        // Stops the coroutines of the app that ran last.
        state?.scope?.coroutineContext?.get(Job)?.cancel()
        File(dir, "mac-events.txt").writeText(
            File(home, "Logs").listFiles().orEmpty().sortedBy { it.name }
                .joinToString("") { it.readText() })
        home.deleteRecursively()
    }
    Unit
}

private fun note(log: EventLog, s: String) {
    log.add("lastwatched: $s")
    println("lastwatched: $s")
}

/**
 * The `!!` throws if the export has no devices key; otherwise the result is null when there is no
 * device, no last_played_at, or a non-numeric value, and only the first device is read.
 */
private fun accountTime(account: Phone): Long? =
    Json.parseToJsonElement(account.get("/account/export")).jsonObject["devices"]!!
        .jsonArray.firstOrNull()?.jsonObject?.get("last_played_at")?.jsonPrimitive?.longOrNull

/**
 * Each step pushes pending state changes and advances the clock by 100 ms. It then renders at that
 * time in nanoseconds, so 300 ms of waiting gives about three frames.
 */
private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        Snapshot.sendApplyNotifications()
        clock.element += 100
        scene.render(clock.element * 1_000_000)
        delay(100)
    }
}

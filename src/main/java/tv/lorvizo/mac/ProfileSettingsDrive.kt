/*
 * Drives the Mac app without a window, from sign-in through profile switches. A Phone signs in and
 * approves the device code, and an AppState renders into an offscreen ImageComposeScene while the
 * run switches between Bea and Ash, changes prefs and syncs. After each step it notes the prefs
 * snapshot built by seen. The finally block closes the scene, signs out and copies the logs before
 * deleting the temporary home.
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
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.settings.LastPlace

/**
 * Signs in to a service on this Mac, switches between the Bea and Ash profiles while changing settings and syncing,
 * and writes the collected event log to mac-events.txt in [dir].
 */
fun profileSettingsDrive(dir: File, api: String, email: String) = runBlocking {
    // The check fails before any files or state are created, so a wrong api leaves nothing to
    // clean up.
    require(ThisMac.Service.isLocal(api)) { "--profilesettings runs only against a service on this Mac" }
    dir.mkdirs()
    // A fresh temporary home means Local storage and the logs start empty on every run.
    val home = Files.createTempDirectory("hq-profilesettings").toFile()
    val log = EventLog(File(home, "Logs"))
    val phone = Phone(api)
    phone.signIn(email)

    // These are declared outside the try so that finally can release whatever exists when a step
    // throws.
    var app: AppState? = null
    var shown: ImageComposeScene? = null
    try {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val me = AppState(MacPlatform, scope, log, VlcPlayer(), Local(home), null, true, api)
        app = me
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(me) {} }.also { shown = it }
        var clock = 0L
        fun note(s: String) { log.add("profilesettings: $s"); println("profilesettings: $s") }
        // Advances the scene's clock by 100 ms and renders one frame.
        fun frame() { Snapshot.sendApplyNotifications(); clock += 100; scene.render(clock * 1_000_000L) }
        // Renders a frame about every 100 ms of wall time, so idle(300) gives roughly three
        // frames.
        suspend fun idle(ms: Long) { val until = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < until) { frame(); delay(100) } }

        note("signed out: ${seen(me)}")
        val start = me.account.start()
        phone.approve(start.userCode)
        val until = System.currentTimeMillis() + 20_000
        // Stops on approval or after 20 seconds, and a timeout does not throw.
        while (!me.account.poll(start) && System.currentTimeMillis() < until) delay(200)
        me.signedIn()
        me.account.sync()
        // Throws if the sync left no saved account.
        val profiles = me.account.saved!!.profiles
        note("signed in as ${me.account.profile?.name} of ${profiles.map { it.name }}: ${seen(me)}")

        // Wait up to 20 seconds for the channels to arrive.
        val end = System.currentTimeMillis() + 20_000
        while (me.channelsIn("@all").isEmpty() && System.currentTimeMillis() < end) idle(300)

        // first throws if no profile is named Bea.
        val bea = profiles.first { it.name == "Bea" }
        me.chooseProfile(bea)
        // The accent is logged before idle so it shows the value from before any background sync.
        note("chose Bea, before any sync: accent ${me.prefs.accent}")
        idle(6_000)
        note("Bea after the sync: ${seen(me)}; playing ${me.live.channel?.name}, list ${me.groupId}")

        val one = me.channelsIn("@all").first { it.name == "Demo One" }
        me.play(one)
        me.prefs.accent = "Green"
        me.account.sync()
        note("Bea played ${one.name} and chose Green here, synced: ${seen(me)}")

        me.stopWatching()
        val ash = profiles.first { it.name == "Ash" }
        me.chooseProfile(ash)
        note("chose Ash, before any sync: accent ${me.prefs.accent}")
        idle(4_000)
        // searched returns a new list, which has to be assigned back.
        me.prefs.recentSearches = LastPlace.searched(me.prefs.recentSearches, "made-up news")
        me.account.sync()
        note("Ash searched, synced: ${seen(me)}")
    } finally {
        // Each cleanup step runs in its own runCatching, so one failure does not skip the steps
        // after it.
        runCatching { shown?.close() }
        runCatching { app?.account?.signOut() }
        runCatching { app?.release() }
        // Files are sorted by name to give a fixed concatenation order, and a missing directory
        // gives an empty file.
        val logs = File(home, "Logs").listFiles().orEmpty().sortedBy { it.name }
        File(dir, "mac-events.txt").writeText(logs.joinToString("") { it.readText() })
        home.deleteRecursively()
    }
}

/**
 * Formats one line from the prefs, with lastPlace shown by name or else by channel.
 */
private fun seen(a: AppState): String =
    "accent ${a.prefs.accent}, text ${a.prefs.showChannelNumbers.let { "numbers $it" }}, guideKeepDays ${a.prefs.guideKeepDays}" +
        ", last ${a.prefs.lastPlace?.let { lp -> "${lp.name ?: lp.channel} in ${lp.list}" }}" +
        ", searches ${a.prefs.recentSearches}"

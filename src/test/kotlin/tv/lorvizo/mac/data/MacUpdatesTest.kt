/*
 * Starts a fake-api.py of its own on a free port, with a releases folder holding a dmg one build
 * newer than ThisMac.BUILD. Setting jpackage.app-path makes the running copy look as if it runs
 * from an app bundle. The first half drives MacUpdates directly: a check offers the build, later()
 * withdraws it, and neither a repeat check nor a new MacUpdates on the same folder offers it
 * again. The second half draws App headless with acceptUpdates set and renders frames until the
 * update state is Failed. It then checks that the download was kept. The service process is
 * destroyed in the finally.
 */
package tv.lorvizo.mac.data

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.unit.Density
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.MacPlatform
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.platform.UpdateState
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.words.w

/** The update check against the account service stand-in (its own instance, with a release newer than this build); with --accept-update the app installs it. */
@OptIn(InternalComposeUiApi::class)
class MacUpdatesTest {
    @Test
    fun aNewerBuildIsOfferedLaterHoldsItBackAndTheAppInstallsIt() {
        val home = Files.createTempDirectory("updates").toFile()
        // A copy running from an app bundle: the only kind that updates itself.
        val app = File(home, "Apps/LorviZo.app").apply { File(this, "Contents/MacOS").mkdirs() }
        File(app, "Contents/Info.plist").writeText("<plist/>")
        System.setProperty("jpackage.app-path", File(app, "Contents/MacOS/LorviZo").path)
        val releases = File(home, "releases").apply { mkdirs() }
        // A 1000-byte release file whose bytes count 0 to 255 and repeat.
        File(releases, "LorviZo-${ThisMac.BUILD + 1}.dmg").writeBytes(ByteArray(1000) { it.toByte() })
        // Binding port 0 picks a free port, which is released again for the service to take.
        val port = ServerSocket(0).use { it.localPort }
        val api = ProcessBuilder("python3", File("stubs/fake-api.py").absolutePath, "--port", "$port", "--db", "$home/api.db", "--releases", releases.path)
            .redirectErrorStream(true).redirectOutput(File(home, "api.log")).start()
        try {
            val base = "http://127.0.0.1:$port/api/v1"
            val up = System.currentTimeMillis() + 10_000
            // Waits up to 10 s for the latest-release endpoint to answer before the checks start.
            while (runCatching { URI("$base/app/latest").toURL().readText() }.isFailure && System.currentTimeMillis() < up) Thread.sleep(100)
            val log = EventLog(File(home, "Logs"))
            val prefs = Prefs(Local(File(home, "data")))
            // Each call builds a new MacUpdates on the same data folder and prefs, standing in for
            // a new launch.
            fun updates() = MacUpdates(base, File(home, "data"), prefs, log, { false }, emptyList())

            val first = updates()
            runBlocking { first.check("test") }
            // On failure the last five log lines are shown.
            assertEquals(ThisMac.BUILD + 1, first.offer?.build, log.latest(5).toString())
            first.later()
            assertNull(first.offer)

            // Checked again, and on the next launch, the build is found but not offered.
            runBlocking { first.check("again") }
            // The build is still found, so the state is Available, while offer stays null.
            assertIs<UpdateState.Available>(first.state)
            assertNull(first.offer)
            val next = updates()
            runBlocking { next.check("next launch") }
            assertNull(next.offer)
            // The newest log line gives the reason it is held back.
            assertTrue(log.latest(1).single().endsWith("update: put off with Later, not offered again yet"))

            val shown = AppState(MacPlatform, CoroutineScope(Dispatchers.Default), log, VlcPlayer(), Local(File(home, "app")), null, false, base)
            shown.acceptUpdates = true
            val scene = ImageComposeScene(1440, 880, Density(1f)) { App(shown) {} }
            // The wait below stops at Failed or after 30 s, rendering a frame on the event thread
            // every 100 ms with snapshot changes applied first.
            runBlocking { shown.updates.cameToFront() }
            val end = System.currentTimeMillis() + 30_000
            while (shown.updates.state !is UpdateState.Failed && System.currentTimeMillis() < end) {
                SwingUtilities.invokeAndWait { Snapshot.sendApplyNotifications(); scene.render() }
                Thread.sleep(100)
            }
            // Downloaded, then stopped at hdiutil, which only a Mac has.
            val said = (shown.updates.state as? UpdateState.Failed)?.message.orEmpty()
            // The failure text must begin with the word table's couldntOpenDownload message.
            assertTrue(said.startsWith(w.account.couldntOpenDownload), "$said\n" + log.latest(10))
            // The dmg must be under the app home's Updates folder, showing the download finished
            // before the failure.
            assertTrue(File(home, "app/Updates/LorviZo-${ThisMac.BUILD + 1}.dmg").isFile)
        } finally {
            api.destroy()
        }
    }
}

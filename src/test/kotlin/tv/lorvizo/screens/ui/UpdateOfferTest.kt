package tv.lorvizo.screens.ui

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
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.MacPlatform
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.platform.UpdateState
import tv.lorvizo.words.w

/**
 * The app drawn headless from a laid-out app bundle, against the account service stand-in (its own instance, serving
 * a build one newer): with --accept-update the offered release installs by itself, as far as the first Mac tool.
 */
@OptIn(InternalComposeUiApi::class)
class UpdateOfferTest {
    @Test
    fun anOfferedReleaseInstallsByItselfUpToTheFirstMacTool() = runBlocking {
        val home = Files.createTempDirectory("update").toFile()
        val bundle = File(home, "Apps/LorviZo.app").apply { File(this, "Contents/MacOS").mkdirs() }
        File(bundle, "Contents/Info.plist").writeText("<plist/>")
        System.setProperty("jpackage.app-path", File(bundle, "Contents/MacOS/LorviZo").path)
        val releases = File(home, "releases").apply { mkdirs() }
        File(releases, "LorviZo-${ThisMac.BUILD + 1}.dmg").writeBytes(ByteArray(1000) { it.toByte() })
        val port = ServerSocket(0).use { it.localPort }
        val api = ProcessBuilder("python3", File("stubs/fake-api.py").absolutePath, "--port", "$port", "--db", "$home/api.db",
            "--releases", releases.path).redirectErrorStream(true).redirectOutput(File(home, "api.log")).start()
        val base = "http://127.0.0.1:$port/api/v1"
        val app = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), EventLog(File(home, "Logs")),
            VlcPlayer(), Local(File(home, "data")), null, false, base).apply { acceptUpdates = true }
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
        try {
            val up = System.currentTimeMillis() + 10_000
            while (runCatching { URI("$base/app/latest").toURL().readText() }.isFailure && System.currentTimeMillis() < up) delay(100)
            app.updates.cameToFront()
            var clock = 0L
            val end = System.currentTimeMillis() + 30_000
            while (app.updates.state !is UpdateState.Failed && System.currentTimeMillis() < end) {
                SwingUtilities.invokeAndWait { Snapshot.sendApplyNotifications(); clock += 100; scene.render(clock * 1_000_000) }
                delay(100)
            }
            // Downloaded and checked, then stopped at hdiutil, which only a Mac has.
            val said = (app.updates.state as? UpdateState.Failed)?.message.orEmpty()
            assertTrue(said.startsWith(w.account.couldntOpenDownload), "$said\n" + app.log.latest(10))
            assertTrue(File(home, "data/Updates/LorviZo-${ThisMac.BUILD + 1}.dmg").isFile)
        } finally {
            app.release(); app.scope.cancel(); scene.close(); api.destroy()
        }
    }
}

package tv.lorvizo.mac.data

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.platform.UpdateState

/** The update check against the account service stand-in (its own instance, with a release newer than this build). */
class MacUpdatesTest {
    @Test
    fun aNewerBuildIsOfferedAndLaterHoldsItBack() {
        val home = Files.createTempDirectory("updates").toFile()
        // A copy running from an app bundle: the only kind that updates itself.
        val app = File(home, "Apps/LorviZo.app").apply { File(this, "Contents/MacOS").mkdirs() }
        File(app, "Contents/Info.plist").writeText("<plist/>")
        System.setProperty("jpackage.app-path", File(app, "Contents/MacOS/LorviZo").path)
        val releases = File(home, "releases").apply { mkdirs() }
        File(releases, "LorviZo-${ThisMac.BUILD + 1}.dmg").writeBytes(ByteArray(1000) { it.toByte() })
        val port = ServerSocket(0).use { it.localPort }
        val stub = File("stubs/fake-api.py").absolutePath
        val api = ProcessBuilder("python3", stub, "--port", "$port", "--db", "$home/api.db", "--releases", releases.path)
            .redirectErrorStream(true).redirectOutput(File(home, "api.log")).start()
        try {
            val base = "http://127.0.0.1:$port/api/v1"
            val up = System.currentTimeMillis() + 10_000
            while (runCatching { URI("$base/app/latest").toURL().readText() }.isFailure && System.currentTimeMillis() < up) Thread.sleep(100)
            val log = EventLog(File(home, "Logs"))
            val prefs = Prefs(Local(File(home, "data")))
            fun updates() = MacUpdates(base, File(home, "data"), prefs, log, { false }, emptyList())

            val first = updates()
            assertTrue(first.enabled)
            runBlocking { first.check("test") }
            val offered = first.offer
            assertEquals(ThisMac.BUILD + 1, offered?.build, log.latest(5).toString())
            assertEquals(1000L, offered!!.size)
            first.later()
            assertNull(first.offer)

            // Checked again, and on the next launch, the build is found but not offered.
            runBlocking { first.check("again") }
            assertIs<UpdateState.Available>(first.state)
            assertNull(first.offer)
            val next = updates()
            runBlocking { next.check("next launch") }
            assertNull(next.offer)
            assertTrue(log.latest(1).single().endsWith("update: put off with Later, not offered again yet"))
        } finally {
            api.destroy()
        }
    }
}

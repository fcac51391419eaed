/*
 * Plays channels from the test provider through a LiveSession on a real VlcPlayer, collecting each
 * incident it reports and reading lines from the event log file. Each test gets new fields, and
 * done() stops the session, releases the engine and cancels the scope after each one. One test
 * expects a refused channel to fail once, without asking again. The other expects a stalled stream
 * to be restarted once and to play again.
 */
package tv.lorvizo.screens.player

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.player.Incidents
import tv.lorvizo.player.Refusals
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.StreamRequest

/** A live channel on libVLC against the test provider (fake-xtream on 8700): playing, refused, stalled. */
class LiveSessionTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val log = EventLog(Files.createTempDirectory("live").toFile())
    private val engine = VlcPlayer()
    private val incidents = mutableListOf<Pair<String, String>>()
    /**
     * Each stream request is built straight from the channel's url, which must not be null.
     */
    private val live = LiveSession(engine, scope, log, { StreamRequest(it.channel.url!!) }).apply {
        onIncident = { kind, summary -> incidents += kind to summary }
    }

    /**
     * The id picks the provider's stream path; 91 and 10 are the ones the tests use.
     */
    private fun channel(id: Int, name: String) =
        SourceChannel("$id", name, url = "http://127.0.0.1:8700/live/demo/demo/$id.ts")

    private fun lines() = log.file!!.readLines()

    @AfterTest
    fun done() {
        live.stop()
        engine.release()
        scope.cancel()
    }

    @Test
    fun aRefusedChannelFailsOnceWithAnIncident() = runBlocking {
        live.play(channel(91, "Demo Refused"))
        // Waits up to 20 s for the first Failed status.
        val failed = withTimeout(20_000) { live.status.first { it is LiveSession.Status.Failed } } as LiveSession.Status.Failed
        assertTrue(failed.refused && !failed.takeOver)
        assertEquals(Refusals.MESSAGE, failed.message)
        // The 3 s wait before counting lets the test see that the link was asked for only once,
        // with no retry.
        Thread.sleep(3_000)
        assertEquals(1, lines().count { "tune 0 Demo Refused: asking for the link" in it }, lines().toString())
        assertTrue(lines().any { "Demo Refused: refused by the provider (HTTP 401)" in it })
        val (kind, summary) = incidents.single()
        assertEquals("refused", kind)
        assertTrue(summary.startsWith("Demo Refused:") && "libvlc" in summary, summary)
        // Incidents.facts reads the summary's facts; its http entry must be 401.
        assertEquals("401", Incidents.facts(summary)["http"])
    }

    @Test
    fun theWatchdogRestartsAStalledStream() = runBlocking {
        // The provider stops sending this one 4 s into every start, keeping the connection open.
        live.play(channel(10, "Demo Nine HD"))
        // The first non-empty recoveries list must hold one entry, a duration between 1 and 20,000
        // ms.
        val back = withTimeout(45_000) { live.recoveries.first { it.isNotEmpty() } }.single()
        assertTrue(back in 1..20_000, "$back ms")
        assertTrue(lines().any { "Demo Nine HD: picture froze for" in it }, lines().toString())
        assertTrue(lines().any { "Demo Nine HD: freeze fixed by restart 1" in it }, lines().toString())
        assertEquals("freeze", incidents.first().first)
        // After the restart the session is back to Playing.
        assertEquals(LiveSession.Status.Playing, live.status.value)
    }
}

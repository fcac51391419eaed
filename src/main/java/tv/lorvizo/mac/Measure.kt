/*
 * Runs a scripted playback benchmark: run waits for the first picture, then either watches stall
 * or freeze recovery or steps the window through steady, resize, fullscreen and small-on-top
 * phases. Each phase appends itself to the shared phases list, and a watcher coroutine fills it
 * with samples of frame counters, process CPU time and resident memory. report then turns each
 * phase's first and last samples into rates in a JSON string. Because phases and firstPictureMs
 * persist, a second run on the same instance would also report the earlier phases.
 */
package tv.lorvizo.mac

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.AppState

/** Automated playback measurement: a scripted sequence of window actions (resize, fullscreen, always-on-top)
  * while playback runs, sampling the pipeline per phase and writing the results to a JSON report. */
class Measure(private val app: AppState, private val window: WindowState, private val log: EventLog) {

    /**
     * The com.sun.management cast exposes processCpuTime, which is in nanoseconds.
     */
    private val os = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val pid = ProcessHandle.current().pid()
    private val phases = mutableListOf<Phase>()
    /**
     * Milliseconds from the initial 1280x720 resize until the status first reads Playing.
     */
    private var firstPictureMs = 0L

    suspend fun run(file: String, plan: String) {
        window.size = DpSize(1280.dp, 720.dp)
        val asked = System.currentTimeMillis()
        // A timeout yields null here, and run returns without writing any report.
        if (withTimeoutOrNull(40_000) { app.live.status.first { it is LiveSession.Status.Playing } } == null) {
            log.add("measure: no picture in 40 s"); return
        }
        firstPictureMs = System.currentTimeMillis() - asked
        if (plan == "stall" || plan == "freeze") {
            // Inside with, freezeForTest and recoveries resolve on the live session; the stall
            // plan only waits for a recovery to be recorded.
            val recovered = with(app.live) {
                if (plan == "freeze") {
                    delay(6_000); freezeForTest()
                }
                withTimeoutOrNull(90_000) { recoveries.first { it.isNotEmpty() } }
            }
            // The first element of the first non-empty recoveries list is reported as the
            // milliseconds to recovery.
            log.add("measure: $plan ${recovered?.let { "fixed, picture back ${it.first()} ms after it was spotted" } ?: "NOT fixed within 90 s"}")
            delay(2_000)
            phase("after", 6_000) {}
        } else {
            delay(4_000)
            phase("steady", 12_000) {}
            // Toggles between 800x450 and 1600x900 about every 16 ms; the height is w*9/16 in
            // integer math, so 800 gives 450.
            phase("resize", 10_000) {
                var big = false
                val end = System.currentTimeMillis() + 10_000
                while (System.currentTimeMillis() < end) {
                    big = !big
                    val w = if (big) 1600 else 800
                    window.size = DpSize(w.dp, (w * 9 / 16).dp)
                    delay(16)
                }
            }
            window.size = DpSize(1280.dp, 720.dp)
            app.fullScreen = true
            // These pauses let the window settle before sampling begins.
            delay(2_500)
            phase("fullscreen", 10_000) {}
            app.fullScreen = false
            delay(2_500)
            app.onTop = true
            window.size = DpSize(480.dp, 270.dp)
            window.position = WindowPosition(40.dp, 60.dp)
            delay(1_500)
            phase("small-on-top", 10_000) {}
            app.onTop = false
        }
        File(file).also { it.parentFile?.mkdirs() }.writeText(report(plan))
        log.add("measure: wrote $file")
    }

    /** One phase: the action runs while a watcher samples every 500 ms, starting once the phase is a second old;
      * the phase lasts at least [ms] milliseconds. */
    private suspend fun phase(name: String, ms: Long, action: suspend () -> Unit) {
        // The phase is added before sampling, so the report keeps the phases in run order.
        val p = Phase(name).also(phases::add)
        val start = System.currentTimeMillis()
        coroutineScope {
            val watcher = launch {
                while (true) {
                    delay(500)
                    // The first sample taken at 500 ms is skipped, so the first kept sample lands
                    // near 1 s.
                    if (System.currentTimeMillis() - start >= 1_000) p.samples += sample()
                }
            }
            action()
            // A negative delay returns at once, so an action that outlasts ms ends the phase right
            // away; resize's 10 s loop leaves about zero.
            delay(ms - (System.currentTimeMillis() - start))
            // The watcher loops forever, so without this cancel coroutineScope would never return.
            watcher.cancel()
        }
    }

    /**
     * The counters are cumulative, and report works with differences between samples.
     */
    data class Sample(val t: Long, val shown: Int, val lost: Int, val delivered: Long, val drawn: Long,
                      val cpuNs: Long, val rssKb: Long)

    /** Delivered and drawn frame counts are kept separately; the report shows their difference as skipped. */
    suspend fun sample(): Sample {
        val stats = app.live.stats()
        return Sample(
            t = System.currentTimeMillis(),
            shown = stats?.displayedPictures ?: 0,
            lost = stats?.lostPictures ?: 0,
            delivered = app.player.delivered,
            drawn = app.player.drawn,
            cpuNs = os.processCpuTime,
            rssKb = rss()
        )
    }

    /**
     * "rss=" suppresses the header so the output parses as kilobytes; any failure yields 0.
     */
    private fun rss(): Long = runCatching {
        ProcessBuilder("ps", "-o", "rss=", "-p", pid.toString()).start()
            .inputStream.bufferedReader().readText().trim().toLong()
    }.getOrDefault(0)

    private fun report(plan: String): String {
        fun rate(secs: Double, x: Number) = "%.1f".format(Locale.ROOT, x.toDouble() / secs)
        // A phase needs at least two samples to have an interval to divide by.
        val rows = phases.filter { it.samples.size >= 2 }.joinToString(",\n") { p ->
            val a = p.samples.first(); val b = p.samples.last()
            // For example, first t=1000 and last t=11500 give 10.5 s, and a shown delta of 315
            // gives an fps of 30.0.
            val secs = (b.t - a.t) / 1000.0
            "    {\"phase\": \"${p.name}\", \"seconds\": ${"%.1f".format(Locale.ROOT, secs)}, " +
                "\"fps\": ${rate(secs, b.shown - a.shown)}, " +
                "\"lost\": ${b.lost - a.lost}, " +
                "\"delivered_fps\": ${rate(secs, b.delivered - a.delivered)}, " +
                "\"drawn_fps\": ${rate(secs, b.drawn - a.drawn)}, " +
                "\"skipped\": ${(b.delivered - a.delivered) - (b.drawn - a.drawn)}, " +
                "\"cpu_cores\": ${"%.2f".format(Locale.ROOT, (b.cpuNs - a.cpuNs) / 1e9 / secs)}, " +
                "\"peak_mb\": ${p.samples.first().rssKb.let { base -> p.samples.drop(1).fold(base) { m, s -> maxOf(m, s.rssKb) } } / 1024}}"
        }
        // Badges are joined with spaces into one string, and recoveries is inserted through its
        // toString.
        return "{\"plan\": \"$plan\", \"first_picture_ms\": $firstPictureMs, " +
            "\"badges\": \"${app.live.badges.value.joinToString(" ")}\", " +
            "\"recoveries_ms\": ${app.live.recoveries.value}, \"phases\": [\n$rows\n]}\n"
    }

    /**
     * The watcher appends to samples while the phase runs.
     */
    class Phase(val name: String, val samples: MutableList<Sample> = mutableListOf())
}

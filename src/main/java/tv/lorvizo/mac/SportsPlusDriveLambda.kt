package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.SportsHomeCard

// Suspend lambda behind sportsPlusDrive: per-frame rendering helpers, the idle wait,
// screenshot capture, and the text summaries of the sports state.
internal class SportsPlusDriveLambda(
    private val `$api`: String,
    private val `$dir`: File,
    private val `$email`: String,
    completion: Continuation<in SportsPlusDriveLambda>?,
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var `L$1`: Any? = null
    var `J$0`: Long = 0
    var `J$1`: Long = 0
    var label: Int = 0
    private var `L$0`: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val o = SportsPlusDriveLambda(`$api`, `$dir`, `$email`, completion as Continuation<in SportsPlusDriveLambda>)
        // Each invoke builds a fresh instance holding the received CoroutineScope.
        o.`L$0` = value
        return o
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as SportsPlusDriveLambda).invokeSuspend(Unit)

    private fun note(log: EventLog, message: String) {
        log.add("sportsplus: " + message)
        println("sportsplus: " + message)
    }

    private fun record(failures: Ref.IntRef, log: EventLog, what: String, ok: Boolean) {
        if (!ok) failures.element++
        note(log, (if (ok) "ok  " else "FAIL") + " " + what)
    }

    private fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
        // Flush pending snapshot writes so this frame renders the latest state.
        Snapshot.sendApplyNotifications()
        clock.element += 100L
        // The scene takes nanoseconds and each frame adds 100 ms, so after three frames it renders
        // at 300_000_000.
        scene.render(clock.element * 1_000_000)
    }

    private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
        val until = System.currentTimeMillis() + ms
        // The deadline is wall-clock time, while the scene clock still gains a fixed 100 ms per
        // frame.
        while (System.currentTimeMillis() < until) {
            frame(clock, scene)
            delay(100)
        }
    }

    private fun shot(dir: File, scene: ImageComposeScene, clock: Ref.LongRef, log: EventLog, name: String) {
        // Four frames let recomposition settle before capture.
        repeat(4) { frame(clock, scene); Thread.sleep(60) }
        val out = File(dir, "$name.png")
        // This render reuses the current clock value without advancing it; the !! throws if PNG
        // encoding yields null, and no file is written.
        val data = scene.render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!
        out.writeBytes(data.bytes)
        note(log, "picture $name.png")
    }

    private fun games(a: AppState): String = a.sports().board.games.joinToString(" | ") {
        "${it.title} [${it.status} score=${it.score} hidden=${it.scoreHidden} clock=${it.clock} crests=${it.logos.size}]"
    }

    private fun missed(a: AppState): String = a.missed().cards.joinToString(" | ") {
        "${it.game.title} on ${a.missed().channel(it)?.name} score=${it.game.score} until=${it.until}"
    }

    @Composable
    private fun app(a: AppState) {
        App(a) {}
    }

    private fun cardLabel(it: SportsHomeCard): CharSequence =
        "${it.follow.name} -> ${it.game?.title ?: it.series?.title} live=${it.isLive(System.currentTimeMillis() / 1000)}"

    private fun skipTarget(it: FindTarget) = Unit

    private fun skipOtherTarget(it: FindTarget) = Unit

    private fun text(it: File): CharSequence = it.readText()
}

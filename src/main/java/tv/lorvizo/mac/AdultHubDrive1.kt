package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.delay
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.lineup.LineupSync
import tv.lorvizo.match.SearchText
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.source.VodKind
import java.io.File
import kotlin.jvm.internal.Ref

private fun note(log: EventLog, s: String) {
    log.add("adulthub: $s")
    println("adulthub: $s")
}

/**
 * A failure only counts and logs; the run carries on.
 */
private fun check(failures: Ref.IntRef, log: EventLog, what: String, ok: Boolean) {
    if (!ok) failures.element++
    note(log, if (ok) "ok   $what" else "FAIL $what")
}

/** One frame step: settle the snapshot notifier and advance the scene clock. */
private fun frame(clock: Ref.LongRef, scene: ImageComposeScene) {
    // Flush pending state writes first so this frame composes them.
    Snapshot.sendApplyNotifications()
    clock.element += 100
    // The clock counts milliseconds but render takes nanoseconds, so the first frame renders at
    // 100 ms as 100_000_000.
    scene.render(clock.element * 1_000_000)
}

/** Advance real time by [ms], stepping the scene every 100 ms. */
private suspend fun idle(clock: Ref.LongRef, scene: ImageComposeScene, ms: Long) {
    // The wait is real time, while the scene clock moves 100 ms per loop; a zero or negative ms
    // renders no frame.
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        frame(clock, scene)
        delay(100)
    }
}

private suspend fun backOut(a: AppState, clock: Ref.LongRef, scene: ImageComposeScene) =
    a.backOut { idle(clock, scene, it) }

private fun ImageComposeScene.shot(dir: File, clock: Ref.LongRef, log: EventLog, name: String) {
    // Four settling frames before capture, so recent state changes show in the picture.
    repeat(4) { frame(clock, this); Thread.sleep(60) }
    val f = File(dir, "$name.png")
    // Renders again at the same clock time; encoding failure throws here.
    f.writeBytes(render(clock.element * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    note(log, "picture $name.png")
}

// ── small model queries ───────────────────

private fun AppState.liveNames(): List<String> = lineup("@all").channels.map { it.name }

private fun AppState.liveGroups(): List<String> =
    groupEntries().filter { it.kind == LineupEntry.Kind.Group }.map { it.title }

private fun AppState.categories(kind: VodKind): List<String> =
    catalog.categoriesOf(kind).map { it.title }

/** The global search's reach: its hits across live channels and shown VOD in one unranked list. */
private fun AppState.globalFound(q: String): List<String> {
    val f = SearchText.fold(q)
    val live = allChannels().filter { SearchText.matches(it.name, f) }.map { it.name }
    val vod = catalog.shownVod().values.flatten()
        .filter { SearchText.matches(it.title, f) }.map { it.title }
    // A title found in both live and VOD appears twice.
    return live + vod
}

@Composable
private fun App(a: AppState) = tv.lorvizo.screens.ui.App(a) { }

private fun List<String>.show(): String = joinToString(", ")

private val AppState.HubTitles.summary: String get() = "$heading: ${titles.size}"

// Only the first mark changes; the others keep their values.
private val LineupSync.Marks.markedOn: LineupSync.Marks get() = copy(true)
private val LineupSync.Marks.markedOff: LineupSync.Marks get() = copy(false)

/**
 * failures is a shared Ref box, so every holder sees changes made through it.
 */
internal class AdultHubDrive51Check1(
    private val failures: Ref.IntRef,
    private val log: EventLog,
) : Function2<String, Boolean, Unit> {
    override fun invoke(label: String, ok: Boolean) = check(failures, log, label, ok)
}

/**
 * clock is a shared Ref box, so its value carries across calls and holders.
 */
internal class AdultHubDrive51Idle2(
    private val clock: Ref.LongRef,
    private val scene: ImageComposeScene,
) : suspend (Long) -> Unit {
    override suspend fun invoke(ms: Long) = idle(clock, scene, ms)
}

/** Reference to the local `shot` function, bound to its directory, scene, clock and log. */
internal class ShotReference(
    private val dir: File,
    private val scene: ImageComposeScene,
    private val clock: Ref.LongRef,
    private val log: EventLog,
) : (String) -> Unit {
    /**
     * Forwards the single String (arity 1) to the shot function, together with the bound
     * directory, scene, clock and log.
     */
    override fun invoke(name: String) {
        scene.shot(dir, clock, log, name)
    }
}

/*
 * Renders an offscreen Compose scene until the app's account has a pending request. The app, the
 * virtual clock and the scene are passed as mutable refs, so the caller sees the advanced clock
 * afterwards.
 */
package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

import tv.lorvizo.screens.ui.AppState

/** Drives the frame loop until [AppState.account] has a pending request. */
internal suspend fun waitForPendingAccount(
    app: Ref.ObjectRef<AppState>,
    clock: Ref.LongRef,
    scene: Ref.ObjectRef<ImageComposeScene>,
) {
    // The check runs only between 200 ms bursts, so it can return up to about 200 ms after the
    // request appears.
    while (app.element.account.pending == null) idle(clock, scene, 200)
}

private suspend fun idle(clock: Ref.LongRef, scene: Ref.ObjectRef<ImageComposeScene>, ms: Long) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) {
        // Flushes pending snapshot changes so the next frame shows the latest state.
        Snapshot.sendApplyNotifications()
        clock.element += 100
        // The virtual clock moves 100 ms per frame and is converted to nanoseconds for render.
        scene.element.render(clock.element * 1_000_000)
        delay(100)
    }
}

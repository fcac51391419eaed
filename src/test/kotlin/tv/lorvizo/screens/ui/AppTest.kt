/*
 * Builds an AppState with its own temporary home and draws App in an ImageComposeScene, rendering
 * frames on the event thread as a window would. The test waits for the VOD catalogue to load. It
 * checks that the Adult page appears only once the limits allow adult content. It then plays the
 * first film of the first movie group, goes back, and checks that the film's place was kept.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.unit.Density
import java.io.File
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
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/** The app drawn headless against the test provider (fake-xtream on 8700): the Adult page behind its limit, a film's place kept on Back. */
@OptIn(InternalComposeUiApi::class)
class AppTest {
    /**
     * Each AppState gets a new home, its own log folder and its own player.
     */
    private fun app(config: SourceConfig): AppState {
        val home = Files.createTempDirectory("app").toFile()
        return AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), EventLog(File(home, "Logs")),
            VlcPlayer(), Local(home), config, false)
    }

    /** Frames drawn on the event thread, as a window draws them (the picture's frames are noted there). */
    private class Scene(app: AppState) {
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
        /**
         * Frame time moves on 100 ms per drawn frame and is passed in nanoseconds, so it follows
         * frames drawn rather than the wall clock.
         */
        var clock = 0L
        suspend fun idle(ms: Long) {
            val until = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < until) {
                // Snapshot changes made off the event thread are applied before each frame, so the
                // frame shows them.
                SwingUtilities.invokeAndWait { Snapshot.sendApplyNotifications(); clock += 100; scene.render(clock * 1_000_000) }
                delay(100)
            }
        }
        /**
         * Draws in 200 ms spells until what holds or the time runs out, then asserts it.
         */
        suspend fun until(ms: Long, what: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!what() && System.currentTimeMillis() < end) idle(200)
            assertTrue(what())
        }
    }

    @Test
    fun adultWaitsForItsLimitAndAFilmKeepsItsPlaceOnBack() = runBlocking {
        val app = app(SourceConfig.Xtream("http://127.0.0.1:8700", "demo", "demo"))
        val s = Scene(app)
        try {
            // Waits until no VOD is left to load and the loaded map is not empty.
            s.until(30_000) { app.catalog.vodLeft.value == 0 && app.catalog.vod.value.isNotEmpty() }
            // The Adult page is offered once this profile's limits let adult content in.
            assertTrue(Page.Adult !in app.pages, app.pages.toString())
            app.library.setLimits(adult = true, nineteenToKids = false, sixteenToYoung = false)
            assertTrue(Page.Adult in app.pages, app.pages.toString())

            // getValue throws if the first movie group has no entry in the map.
            val film = app.catalog.vod.value.getValue(app.catalog.groups(VodKind.Movie).first().id).first()
            openTitle(app, film)
            app.playTitle(film)
            // The wait holds until playback is past one second.
            s.until(20_000) { app.vod.position.value > 1_000 }
            // Back must return true and leave nothing playing.
            assertTrue(app.back() && app.watching == null)
            // A place for the film of at least 1,000 ms must be saved.
            assertTrue(app.library.places().any { it.item == film && it.positionMs >= 1_000 }, app.library.places().toString())
        } finally {
            // The app, its scope and the scene are closed even if an assertion failed.
            app.release(); app.scope.cancel(); s.scene.close()
        }
    }
}

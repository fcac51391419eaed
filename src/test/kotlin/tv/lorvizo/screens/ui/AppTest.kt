package tv.lorvizo.screens.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.MacPlatform
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodKind

/** The app drawn headless against the test provider (fake-xtream on 8700): its pages, a channel, keys, a film (its place kept) and Back. */
@OptIn(InternalComposeUiApi::class)
class AppTest {
    private fun app(config: SourceConfig): AppState {
        val home = Files.createTempDirectory("app").toFile()
        return AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), EventLog(File(home, "Logs")),
            VlcPlayer(), Local(home), config, false)
    }

    /** Frames drawn on the event thread, as a window draws them (the picture's frames are noted there). */
    private class Scene(app: AppState) {
        val scene = ImageComposeScene(1440, 880, Density(1f)) { App(app) {} }
        var clock = 0L
        suspend fun idle(ms: Long) {
            val until = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < until) {
                SwingUtilities.invokeAndWait { Snapshot.sendApplyNotifications(); clock += 100; scene.render(clock * 1_000_000) }
                delay(100)
            }
        }
        suspend fun until(ms: Long, what: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!what() && System.currentTimeMillis() < end) idle(200)
            assertTrue(what())
        }
    }

    private fun key(k: Key) = KeyEvent(k, KeyEventType.KeyDown)

    @Test
    fun xtreamPagesChannelKeysFilmAndBack() = runBlocking {
        val app = app(SourceConfig.Xtream("http://127.0.0.1:8700", "demo", "demo"))
        val s = Scene(app)
        try {
            app.scope.launch { app.startOn(1) }
            s.until(30_000) { app.live.status.value == LiveSession.Status.Playing && app.engine.delivered > 5 }
            assertEquals("Demo One", app.live.channel?.name)
            s.until(30_000) { app.catalog.vodLeft.value == 0 && app.catalog.vod.value.isNotEmpty() }
            // The Adult page is offered once this profile's limits let adult content in.
            assertTrue(Page.Sports in app.pages && Page.Adult !in app.pages, app.pages.toString())
            app.library.setLimits(adult = true, nineteenToKids = false, sixteenToYoung = false)
            assertTrue(Page.Adult in app.pages, app.pages.toString())
            for (p in app.pages) { open(app, p); s.idle(400); assertEquals(p, app.page) }

            // Keys: Return fills the window with the picture, Down is the next channel, Esc goes back.
            open(app, Page.LiveTv)
            assertTrue(app.onKey(key(Key.Enter)) && app.filled)
            assertTrue(app.onKey(key(Key.DirectionDown)))
            s.until(20_000) { app.live.channel?.name == "Demo Two" && app.live.status.value == LiveSession.Status.Playing }
            assertTrue(app.onKey(key(Key.Escape)) && !app.filled)

            // A film from its group's grid, played, and Back out to the rows.
            open(app, Page.Movies)
            val g = app.catalog.groups(VodKind.Movie).first()
            app.go(Step(Page.Movies, VodRoute.Category(g.id, g.title)))
            val film = app.catalog.vod.value.getValue(g.id).first()
            openTitle(app, film)
            app.playTitle(film)
            s.until(20_000) { app.vod.position.value > 1_000 }
            assertTrue(app.back() && app.watching == null && app.routeOf(Page.Movies) == VodRoute.Details(film))
            assertTrue(app.library.places().any { it.item == film && it.positionMs >= 1_000 }, app.library.places().toString())
            assertTrue(app.back() && app.routeOf(Page.Movies) is VodRoute.Category)
            assertTrue(app.back() && app.routeOf(Page.Movies) == null && !app.nav.canGoBack)
            s.idle(300)
        } finally {
            app.release(); app.scope.cancel(); s.scene.close()
        }
    }

    @Test
    fun anM3uListLoads() = runBlocking {
        val app = app(SourceConfig.M3u("http://127.0.0.1:8700/m3u/ok.m3u"))
        val s = Scene(app)
        try {
            open(app, Page.LiveTv)
            s.until(20_000) { app.catalog.state.value is Catalog.State.Ready }
            assertTrue(app.channelsIn(AppState.ALL).any { it.name == "Demo Forbidden" })
        } finally {
            app.release(); app.scope.cancel(); s.scene.close()
        }
    }
}

package tv.lorvizo.screens.data

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tv.lorvizo.screens.data.ScreenLayout.Bounds
import tv.lorvizo.source.PlaylistProblems
import tv.lorvizo.source.SourceConfig

/** The rules the window and playlist jobs rest on: a window kept on a screen, and what a playlist that fails leaves. */
class DataRulesTest {
    @Test
    fun aSavedWindowIsKeptOnAScreen() {
        val laptop = Bounds(0f, 25f, 1440f, 875f)
        val right = Bounds(1440f, 0f, 1920f, 1080f)
        // On the screen it was on: as it was.
        assertEquals(Bounds(100f, 100f, 1200f, 700f), Room.place(Bounds(100f, 100f, 1200f, 700f), listOf(laptop, right)))
        // Mostly on the second screen: kept there, pulled in.
        assertEquals(Bounds(1440f, 380f, 1000f, 700f), Room.place(Bounds(1400f, 900f, 1000f, 700f), listOf(laptop, right)))
        // On a screen that's gone: onto the first, shrunk to fit it.
        assertEquals(Bounds(0f, 25f, 1440f, 875f), Room.place(Bounds(3000f, 0f, 1920f, 1080f), listOf(laptop)))
        // Never smaller than the least size asked for.
        assertEquals(Bounds(10f, 30f, 480f, 270f), Room.place(Bounds(10f, 30f, 50f, 20f), listOf(laptop), 480f, 270f))
        assertNull(Room.place(null, listOf(laptop)))
    }

    @Test
    fun aPlaylistThatFailsSaysWhyInItsStateAndLog() = runBlocking {
        for ((config, expected) in listOf(
            SourceConfig.M3u("http://127.0.0.1:8700/m3u/nochannels.m3u") to PlaylistProblems.NO_CHANNELS,
            SourceConfig.Xtream("http://127.0.0.1:8700", "demo", "wrong") to PlaylistProblems.forStatus(401),
            SourceConfig.Xtream("http://127.0.0.1:9", "demo", "demo") to PlaylistProblems.NO_ANSWER,
        )) {
            val log = EventLog(Files.createTempDirectory("catalog").toFile())
            val catalog = Catalog(this, log)
            catalog.load(config)
            val failed = withTimeout(30_000) { catalog.state.first { it !is Catalog.State.Loading } }
            assertEquals(Catalog.State.Failed(expected), failed)
            assertEquals(true, log.latest(5).any { it.endsWith("playlist failed: $expected") })
            assertEquals(emptyMap(), catalog.vod.value)
        }
    }
}

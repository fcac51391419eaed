package tv.lorvizo.mac

import java.io.File

import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import tv.lorvizo.screens.ui.AppState

/**
 * Drives the app state against the given service for the given e-mail and
 * reports, by name, the files that turned up in [dir] while it ran.
 */
fun startPlaceDrive(dir: File, api: String, email: String) {
    runBlocking {
        // Starts over from the start place whenever the catalog, the profile
        // being watched or the landings change.
        fun open(a: AppState) = launch {
            snapshotFlow { listOf(a.catalog, a.whosWatching, a.landings) }
                .collectLatest { a.startOn(null) }
        }

        val state = AppState(api, dir, email)
        // listFiles gives null for a missing or unreadable directory, and orEmpty treats that as
        // no files.
        val before = dir.listFiles().orEmpty().sortedBy { it.name }
        val watch = open(state)
        state.startOn(null)
        // Cancel the watcher before leaving, because runBlocking waits for its children and the
        // snapshotFlow collector never ends on its own.
        watch.cancel()
        val after = dir.listFiles().orEmpty().sortedBy { it.name }
        (after - before.toSet()).forEach { println("startplace: ${it.name}") }
    }
}

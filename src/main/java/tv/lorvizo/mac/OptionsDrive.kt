/*
 * Runs the app in a desktop window against a server on this Mac, keeping its data and logs in a
 * given directory. optionsDrive blocks its caller until the application exits, builds one AppState
 * through the factory below, and sends window key events to it. The factory checks the server,
 * prepares the directory and wires the app's parts together.
 */
package tv.lorvizo.mac

import java.io.File

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.awaitApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.SourceConfig

import tv.lorvizo.screens.ui.AppState

fun optionsDrive(
    dir: File,
    server: String,
) = runBlocking {
    awaitApplication {
        // remember keeps one AppState across recompositions, so the server check and directory
        // creation run once.
        val appState = remember { AppState(server, dir) }
        val rootFocus = remember { FocusRequester() }

        // Closing the window ends awaitApplication, which lets runBlocking return.
        Window(
            onCloseRequest = ::exitApplication,
            onKeyEvent = appState::onKey,
        ) {
            Box(
                Modifier
                    .focusRequester(rootFocus)
                    .focusable(),
            ) {
                // Give the root focus so key events reach the app state.
                LaunchedEffect(Unit) {
                    rootFocus.requestFocus()
                }
            }
        }
    }
}

/** The app on [server]'s demo playlist (demo/demo), keeping its data and its logs (Logs) in [dir]. */
internal fun AppState(server: String, dir: File): AppState {
    // Throws IllegalArgumentException before any directory is created.
    require(ThisMac.Service.isLocal(server)) { "a drive takes only a server on this Mac" }
    dir.mkdirs()
    // SupervisorJob stops one failed child coroutine from cancelling the others in this scope.
    return AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), EventLog(File(dir, "Logs")), VlcPlayer(),
        Local(dir), SourceConfig.Xtream(server, "demo", "demo"), true)
}

/*
 * Rehearses the keyboard-and-mouse help overlay headlessly, with the real app state and UI drawn
 * into an off-screen 1280×800 scene. `main` blocks on the suspend function, which starts an
 * `AppState` over a fresh temporary home. The function then opens the help, sends Esc and a click,
 * and checks the visible texts and the state flags after each step. A helper saves pictures into
 * the output folder. Failed checks are counted rather than stopping the run, and the process exit
 * code reports them. The first state is released before a second start reads the same home.
 */
package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState

/** Entry point that runs the controls help rehearsal inside a blocking coroutine. */
object ControlsHelpRehearsal {
    @JvmStatic
    fun main(args: Array<String>) =
        runBlocking {
            controlsHelpRehearsal(args)
        }
}

/**
 * The controls help rehearsed with the app's own pieces: opened as Help › Keyboard and Mouse opens it, drawn
 * over the app, closed with Esc and with a click beside it, and remembered as seen by the next start.
 * [args]: the folder its pictures go to (default `controls-help`). Ends the process, 1 when a check failed.
 */
suspend fun controlsHelpRehearsal(args: Array<String>) {
    // The first argument names the output folder, defaulting to `controls-help`, and `mkdirs`
    // creates it if it is missing.
    val dir = File(args.firstOrNull() ?: "controls-help").apply { mkdirs() }
    // An empty temporary home means the first start finds no saved prefs.
    val home = Files.createTempDirectory("hq-controls").toFile()
    // Each call builds a new state over the same home, so a later call sees what an earlier one
    // saved.
    fun start() = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), EventLog(File(home, "Logs")),
        VlcPlayer(), Local(home), null, true)
    val a = start()
    var failures = 0
    // A failed check is printed and counted but does not stop the run.
    fun check(what: String, ok: Boolean) { if (!ok) failures++; println("controls help: ${if (ok) "ok  " else "FAIL"} $what") }
    val focus = FocusRequester()
    // Density 1 makes dp equal pixels, so the pointer offsets below are plain scene pixels.
    val scene = ImageComposeScene(1280, 800, Density(1f)) {
        // Keys reach `a.onKey` only once this focusable box holds focus, which the effect below
        // requests on first composition.
        Box(Modifier.onKeyEvent(a::onKey).focusRequester(focus).focusable()) { App(a) {} }
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
    val drive = Driving(a, a.scope, scene, dir, home) { println("controls help: $it") }
    // Four frames per step give recomposition time to show the last action before checking.
    fun frames() = repeat(4) { drive.frame() }
    // Returns true only when some semantics node, merging off, has a text exactly equal to `text`.
    fun shown(text: String) = scene.semanticsOwners.any { o ->
        o.getAllSemanticsNodes(false).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    }
    frames()
    check("a first start hasn't seen the controls note", !a.prefs.controlsNoteSeen)
    a.openControlsHelp()
    frames()
    check("Keyboard and Mouse is open, Space and Esc in it", shown("Keyboard and Mouse") && shown("Space") && shown("Play or pause") && shown("Esc"))
    drive.shot("controls-help")
    // Both key-down and key-up are sent, like a full keystroke.
    scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
    scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyUp))
    frames()
    check("Esc closes it, and the note counts as seen", !a.controlsHelp && !shown("Keyboard and Mouse") && a.prefs.controlsNoteSeen)
    a.openControlsHelp()
    frames()
    // Point (20, 780) lies in the bottom-left corner of the 1280×800 scene, away from the help.
    scene.sendPointerEvent(PointerEventType.Press, Offset(20f, 780f), buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, Offset(20f, 780f), button = PointerButton.Primary)
    frames()
    check("a click beside it closes it", !a.controlsHelp && !shown("Keyboard and Mouse"))
    drive.shot("controls-help-closed")
    scene.close()
    a.release()
    // The second state is released after its flag is read.
    check("the next start remembers it was seen", start().let { b -> b.prefs.controlsNoteSeen.also { b.release() } })
    home.deleteRecursively()
    println("controls help: failures: $failures")
    // The exit code is 0 when every check passed, otherwise 1.
    exitProcess(if (failures == 0) 0 else 1)
}

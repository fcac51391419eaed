/*
 * Starts WindowRun in a child JVM under xvfb-run and keeps only the lines it prefixes with
 * "window: " or "tryroom: ". The child opens the app's windows through lorvizoWindows, pointed at
 * the test provider and a temporary data folder. For the "first" and "second" steps, a daemon
 * thread drives those windows through AWT and Swing calls. The first step plays channels, switches
 * them by menu and key, opens and closes picture in picture, sets the bounds and closes. The
 * second step then reports where the window opened, so both steps must share one folder and run in
 * that order. The "move" step starts no driver and passes a room folder instead.
 */
package tv.lorvizo.mac

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.application
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceConfig

/**
 * The app's window under Xvfb against the test provider (fake-xtream on 8700), started twice on one data
 * folder: menus, keys, picture in picture, and the window's bounds kept for the next start.
 */
class WindowTest {
    /**
     * Each step runs in a new process, so it reads the data folder as a new launch would; output
     * goes to a temp file rather than a pipe.
     */
    private fun run(step: String, data: File): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val f = File.createTempFile("out", ".txt")
        // The child gets the test's own class path, and xvfb-run -a picks a free display for it.
        val p = ProcessBuilder("xvfb-run", "-a", java, "-cp", System.getProperty("java.class.path"),
            WindowRun::class.java.name, step, data.path).redirectErrorStream(true).redirectOutput(f).start()
        // The child must end within three minutes and exit with 0; otherwise its whole output
        // becomes the failure message.
        assertTrue(p.waitFor(3, TimeUnit.MINUTES))
        val out = f.readText()
        assertEquals(0, p.exitValue(), out)
        return out.lines().filter { it.startsWith("window: ") || it.startsWith("tryroom: ") }.joinToString("\n")
    }

    @Test
    fun windowMenusKeysPipAndBoundsAcrossStarts() {
        val data = Files.createTempDirectory("window").toFile()
        val first = run("first", data)
        for (said in listOf(
            "menus: Go, View, Playback, Playlist, Help, Develop",
            "playing: Demo One", "channel down: Demo Two", "filled, key down: Demo Three",
            "picture in picture: open", "Escape: picture in picture closed", "closed",
        )) assertTrue("window: $said" in first, first)
        // The first run must have written the bounds it set into the layout file.
        assertTrue(Regex("""layout: \{"window":\{"x":100\.0,"y":80\.0,"width":1000\.0,"height":640\.0""").containsMatchIn(first), first)
        val second = run("second", data)
        // The second start must open at the bounds the first one left.
        assertTrue("window: opened at 100,80 1000x640" in second, second)
    }

    @Test
    fun tryRoomMovesBothWindowsAndKeepsThem() {
        val data = Files.createTempDirectory("room").toFile()
        val out = run("move", data)
        // In the move step the room folder must end up holding a non-empty picture in picture
        // image.
        assertTrue(File(data, "room/move-pip.png").length() > 0, out)
        assertTrue(Regex("""layout.json: \{"window":\{"x":140\.0,"y":120\.0.*"pip":\{"x":60\.0,"y":560\.0""").containsMatchIn(out), out)
    }
}

/** The child process: the window as main opens it, driven from outside through AWT. */
object WindowRun {
    /**
     * Set from args[1] before the driver thread starts, because logged reads it from that thread.
     */
    private lateinit var data: File

    @JvmStatic
    fun main(args: Array<String>) {
        data = File(args[1])
        val room = args[0] == "move"
        // The lambda below looks up a flag in this array and returns the n values after it, or
        // null when it is absent: ("--play", 1) gives ["1"].
        val argv = arrayOf("--xtream", "http://127.0.0.1:8700", "demo", "demo", "--data", data.path, "--play", "1", "--dev", "--phase", args[0])
        val log = EventLog(File(data, "Logs"))
        // A daemon thread does not keep the JVM alive; any failure prints and exits with 1, which
        // run then reports.
        if (!room) thread(isDaemon = true) {
            runCatching { if (args[0] == "first") first() else second() }.onFailure { say("failed: $it"); exitProcess(1) }
        }
        // application returns once its windows close, and with exitProcessOnExit false main still
        // reaches "closed" and exit 0.
        application(exitProcessOnExit = false) {
            lorvizoWindows(log, data, SourceConfig.Xtream("http://127.0.0.1:8700", "demo", "demo"), true, null, argv,
                { name, n -> argv.indexOf(name).takeIf { it >= 0 }?.let { argv.drop(it + 1).take(n) } },
                null, File(data, "Logs/crash.json"), 1, null, "full", File(data, "room").takeIf { room })
        }
        say("closed")
        exitProcess(0)
    }

    private fun say(s: String) = println("window: $s")

    /**
     * Polls every 200 ms for up to 40 s; check then throws IllegalStateException with "no" plus
     * the awaited thing.
     */
    private fun until(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!test()) { check(System.currentTimeMillis() < end) { "no $what" }; Thread.sleep(200) }
    }

    private fun frame(title: String): Window? = Window.getWindows().firstOrNull { it.isShowing && (it as? Frame)?.title == title }
    /**
     * Reads the whole event log on each call, and gives false while the file does not exist yet.
     */
    private fun logged(text: String) = File(data, "Logs/events.log").takeIf { it.exists() }?.readText()?.contains(text) == true
    /**
     * Runs f on the event thread and waits for it; the r!! means f must not return null.
     */
    private fun <T> edt(f: () -> T): T { var r: T? = null; SwingUtilities.invokeAndWait { r = f() }; return r!! }

    /**
     * Clicks an item found by its menu's text and its own; first throws if either is missing.
     */
    private fun item(window: ComposeWindow, menu: String, text: String) = edt {
        val m = (0 until window.jMenuBar.menuCount).map { window.jMenuBar.getMenu(it) }.first { it.text == menu }
        (0 until m.itemCount).mapNotNull { m.getItem(it) }.first { it.text == text }.doClick()
    }

    /**
     * Depth first, each parent listed before its children.
     */
    private fun components(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::components) ?: emptyList())

    /** A key pressed in [window], sent to what listens for keys there. */
    private fun key(window: Window, code: Int) = edt {
        // The last component in that order with key listeners is the one the key event is sent to.
        val to = components(window).last { it.keyListeners.isNotEmpty() }
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .redispatchEvent(to, KeyEvent(to, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED))
    }

    private fun first() {
        until("window") { frame("LorviZo") != null }
        val window = frame("LorviZo") as ComposeWindow
        say("menus: " + edt { (0 until window.jMenuBar.menuCount).joinToString { window.jMenuBar.getMenu(it).text } })
        until("a picture") { logged("Demo One: picture after") }
        say("playing: Demo One")
        // Waits for the display line in the log before using the menus.
        until("the display held") { logged("display: couldn't keep it awake (IOKit not loaded)") }
        item(window, "Playback", "Channel Down")
        until("Demo Two") { logged("Demo Two: picture after") }
        say("channel down: Demo Two")
        item(window, "View", "Fill the Window")
        // A short pause after filling, before the Down key is sent.
        Thread.sleep(500)
        key(window, KeyEvent.VK_DOWN)
        until("Demo Three") { logged("Demo Three: picture after") }
        say("filled, key down: Demo Three")
        key(window, KeyEvent.VK_ESCAPE)
        item(window, "View", "Picture in Picture")
        until("picture in picture") { frame("Picture in Picture") != null && logged("picture in picture: on") }
        say("picture in picture: open")
        // Escape goes to the picture in picture window itself, not to the main one.
        key(frame("Picture in Picture")!!, KeyEvent.VK_ESCAPE)
        until("picture in picture to close") { frame("Picture in Picture") == null }
        say("Escape: picture in picture closed")
        // A pause before the bounds are set; the next wait then holds until layout.json carries x
        // 100.0.
        Thread.sleep(1_000)
        edt { window.setBounds(100, 80, 1000, 640) }
        until("the bounds kept") { File(data, "layout.json").takeIf { it.exists() }?.readText()?.contains("\"x\":100.0") == true }
        say("layout: " + File(data, "layout.json").readText())
        // WINDOW_CLOSING closes as a user would, so application returns and main prints "closed".
        edt { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
    }

    private fun second() {
        until("window") { frame("LorviZo") != null }
        val window = frame("LorviZo")!!
        // A pause, then the bounds are read on the event thread.
        Thread.sleep(1_000)
        edt { window.bounds }.let { say("opened at ${it.x},${it.y} ${it.width}x${it.height}") }
        edt { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
    }
}

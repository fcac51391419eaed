package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.open
import tv.lorvizo.words.w

/**
 * Saves the window's bounds if it is the floating window (not fullscreen, minimized, nor the
 * picture-in-picture panel) and they differ from what the layout already records.
 */
fun keep(app: AppState, state: WindowState) {
    val at = state.position
    // Only the floating window's bounds are kept, so a fullscreen, minimized or picture-in-picture
    // frame never replaces the size to restore.
    if (state.placement != WindowPlacement.Floating || state.isMinimized || app.pip) return
    // An unspecified position has no coordinates to store.
    if (!at.isSpecified) return
    val bounds = ScreenLayout.Bounds(
        x = at.x.value, y = at.y.value,
        width = state.size.width.value, height = state.size.height.value,
    )
    // Equal bounds skip the save, so repeated events without a real change write nothing.
    if (bounds == app.layout.window) return
    // The layout is updated before saving so the save writes the new bounds.
    app.layout.window = bounds
    app.layout.save()
}

/**
 * The usable area of each AWT display device, its bounds without the screen insets.
 * Empty when the screens cannot be read.
 */
private fun screens(): List<ScreenLayout.Bounds> = runCatching {
    // Any failure here, such as a headless environment, makes the whole result empty.
    val toolkit = Toolkit.getDefaultToolkit()
    // One entry per device, in the order AWT lists them.
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
        val configuration = device.defaultConfiguration
        // A 1440×900 display at 0,0 with a 25-pixel top inset gives x 0, y 25, width 1440, height
        // 875.
        val all = configuration.bounds
        val insets = toolkit.getScreenInsets(configuration)
        ScreenLayout.Bounds(
            x = (all.x + insets.left).toFloat(),
            y = (all.y + insets.top).toFloat(),
            width = (all.width - insets.left - insets.right).toFloat(),
            height = (all.height - insets.top - insets.bottom).toFloat(),
        )
    }
}.getOrDefault(emptyList())

/** A stored size, as the window wants it. */
private fun ScreenLayout.Bounds.size(): DpSize = DpSize(width.dp, height.dp)

/** A stored position, as the window wants it. */
private fun ScreenLayout.Bounds.position(): WindowPosition.Absolute = WindowPosition(x.dp, y.dp)

/** The [n] arguments following [name] in [args], or null when [name] is absent or fewer than [n] follow it. */
private fun arg(args: Array<String>, name: String, n: Int): List<String>? =
    args.indexOf(name).takeIf { it >= 0 }?.let { index ->
        args.drop(index + 1).take(n).takeIf { it.size == n }
    }

/** The value given after [name] for the [flag] mode; fails when it is missing. */
private fun need(arg: (String, Int) -> List<String>?, flag: String, name: String): String =
    requireNotNull(arg(name, 1)?.first()) { "$flag needs $name" }

/** Sends an event to the log. */
private fun logEvent(log: EventLog, event: String) {
    log.add(event)
}

/** One entry per page, opened with Cmd and its number, and Find, opened with Cmd+F. */
@Composable
private fun MenuScope.menuEntries(app: AppState, menuOwner: Any) {
    // Cmd+1 is the first page, Cmd+2 the second, and so on.
    app.pages.forEachIndexed { index, page ->
        Item(page.label, shortcut = KeyShortcut(Key('1'.code + index), meta = true)) {
            app.ordinaryMenuAction(menuOwner) { app.open(page) }
        }
    }
    Item(w.app.find, shortcut = KeyShortcut(Key.F, meta = true)) {
        app.ordinaryMenuAction(menuOwner) { app.open(Page.Search) }
    }
}

/** Fills the screen when checked, goes back when unchecked. */
private fun fillMenuAction(app: AppState, menuOwner: Any, filled: Boolean) {
    app.ordinaryMenuAction(menuOwner) {
        if (filled) app.fill() else app.back()
    }
}

/** Keeps the window on top or not. */
private fun onTopMenuAction(app: AppState, menuOwner: Any, onTop: Boolean) {
    app.ordinaryMenuAction(menuOwner) {
        app.onTop = onTop
    }
}

/** Picture in picture, turned on only while a channel or a video is playing. */
private fun pipMenuAction(app: AppState, menuOwner: Any, pip: Boolean) {
    app.ordinaryMenuAction(menuOwner) {
        // With no channel and no video playing, checking the item still leaves pip false.
        app.pip = pip && (app.live.channel != null || app.watching != null)
    }
}

package tv.lorvizo.mac

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.delay
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.ui.AppState

/**
 * Remember where the small window was put and how big it is. Settle first (a drag is
 * one save, not twenty), and only once the position is specified.
 */
internal class PipPositionSaver(private val app: AppState) {
    suspend operator fun invoke(pair: Pair<WindowPosition, DpSize>) {
        val (at, size) = pair
        // An unspecified position has no x or y, so nothing is saved.
        if (!at.isSpecified) return
        // A newer pair cancels this wait, so only the settled place is saved.
        delay(400L)
        app.layout.pip = ScreenLayout.Bounds(at.x.value, at.y.value, size.width.value, size.height.value)
        app.layout.save()
    }
}

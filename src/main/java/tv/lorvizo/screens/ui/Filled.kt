/*
 * Draws live TV filling the window, with its overlays driven by AppState flags: infoUp for the
 * now-and-next banner, barUp for the control bar, channelList for the side list, recentAt for the
 * recent strip and resumeOffer for the resume prompt. Each overlay is drawn after the picture, so
 * it sits on top, and its buttons mostly flip those flags or call into AppState. ZoomingPicture
 * lays the same live composable in a rectangle between the preview's spot and the whole window, so
 * the zoom moves the real controls rather than an image.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** How long the preview takes to grow into the window, or shrink back. */
internal const val ZOOM_MS = 300

/**
 * Live TV filling the window, with what goes over it: the banner (what is on), the controls, the channel
 * list, the recent channels' strip and the offer to resume a recording. A click shows the banner, a double
 * click goes back.
 */
@Composable
internal fun FilledLive(app: AppState) {
    Box(Modifier.fillMaxSize()) {
        // One click raises the banner; two within the clicks modifier's window call
        // doubleClickPicture.
        LivePicture(app, Modifier.fillMaxSize().clicks({ app.showInfo() }, { app.doubleClickPicture() }))
        val c = app.live.channel
        // The banner needs a channel, so with none playing, infoUp shows nothing.
        if (app.infoUp && c != null) {
            // Either programme may be null, and its line is then left out.
            val (now, next) = app.catalog.nowNext(c.id)
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Hq.Colors.scrim).padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PillButton("‹", { app.leaveFromPicture() }, primary = false)
                    Txt("${c.number}  ${c.name}", Hq.Type.headline, maxLines = 1)
                }
                now?.let { Txt("${hm(it.start)}–${hm(it.stop)}  ${it.title}", Hq.Type.body, maxLines = 1) }
                next?.let { Txt("Next: ${hm(it.start)}  ${it.title}", Hq.Type.callout, maxLines = 1) }
            }
        }
        // Both the bar and the banner anchor bottom-start; when both are up, the bar, drawn later,
        // lies over the banner.
        if (app.barUp) Row(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Hq.Colors.scrim).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            PillButton("‹ Back", { app.leaveFromPicture() }, primary = false)
            // The pause flow is collected here, so the label follows the player's state.
            PillButton(if (app.live.paused.collectAsState().value) "Play" else "Pause", { app.live.togglePause() })
            PillButton("Channels", { app.channelList = true }, primary = false)
            // Setting recentAt to 0 opens the strip with its first channel marked.
            if (app.recentChannels().isNotEmpty()) PillButton("Recent", { app.recentAt = 0 }, primary = false)
            PillButton("Full Screen", { app.toggleFullScreen() }, primary = false)
        }
        if (app.channelList) LazyColumn(Modifier.width(320.dp).fillMaxHeight().background(Hq.Colors.scrim).padding(top = 36.dp, start = 12.dp, end = 12.dp)) {
            // Picking a channel closes the list before playing it.
            items(app.shownChannels(), key = { it.id }) { ch -> Line("${ch.number}  ${ch.name}", ch.id == c?.id) { app.channelList = false; app.play(ch) } }
        }
        // The marked pill is the one whose index equals recentAt; a value past the list's end
        // marks none.
        app.recentAt?.let { at ->
            Row(Modifier.align(Alignment.BottomCenter).padding(32.dp).background(Hq.Colors.scrim).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                app.recentChannels().forEachIndexed { i, ch ->
                    PillButton(ch.name, { app.recentAt = null; app.play(ch) }, primary = i == at)
                }
            }
        }
        // A pick on either button clears the prompt; Watch Live does nothing else.
        app.resumeOffer?.let { offer ->
            Column(Modifier.align(Alignment.BottomCenter).padding(40.dp).clip(RoundedCornerShape(12.dp)).background(Hq.Colors.panel).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Txt("You were watching “${offer.play.title}” (${dayAndTime(offer.play.start)})", Hq.Type.body, maxLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton("Resume at ${clock(offer.place.positionMs)}", { app.acceptResume() })
                    PillButton("Watch Live", { app.resumeOffer = null }, primary = false)
                }
            }
        }
    }
}

/** The filled live picture [grown] of the way from the preview's spot to the whole window. */
@Composable
internal fun ZoomingPicture(app: AppState, grown: Float) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        // The whole window in pixels, matching the pixel bounds the spot is taken in.
        val whole = with(d) { Rect(0f, 0f, maxWidth.toPx(), maxHeight.toPx()) }
        // With no spot yet both ends are the whole window, so the picture is full size whatever
        // grown is. For example, a spot whose left edge is at 100 px, with grown at 0.5, gives a
        // left edge of 50 px.
        val r = lerp(app.zoom.spot ?: whole, whole, grown)
        // offset takes pixels and size takes dp, hence the density conversions.
        Box(Modifier.offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }.size(with(d) { r.width.toDp() }, with(d) { r.height.toDp() })) { FilledLive(app) }
    }
}

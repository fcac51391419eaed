/*
 * Draws the first-week Home from the state held in app.homeStart: a setup page that lists assets
 * to get, or the Home with its titled rows of tiles, its punch slots and the live lock, and the
 * channel picker laid over either one while picking is on. The Composables here keep no state of
 * their own. Taps and focus write back into HomeStart through select, picking, toggle,
 * closePicker, focus and pickReturn. Each frame reads rows(), focused(), slots and drawn() from
 * it. Every place comes from HomeGeometry as a Rect whose values Modifier.at reads as dp.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.ui.HomeGeometry as G
import tv.lorvizo.words.w

/** The first-week Home's window: its setup, or the Home with the channel picker over it. */
@Composable
fun HomeStartScreen(app: AppState) {
    Box(Modifier.fillMaxSize().background(Hq.Colors.background)) {
        // Only Page.Setup shows the setup page; every other page draws the Home, and the picker
        // check below runs in both cases.
        if (app.page == Page.Setup) HomeSetup(app) else HomeTv(app)
        // It is drawn after the page inside the same Box, so its scrim covers whichever page is
        // under it.
        if (app.homeStart.picking) ChannelPicker(app.homeStart)
    }
}

@Composable
private fun HomeSetup(app: AppState) {
    val hs = app.homeStart
    Column(Modifier.padding(start = 40.dp, top = 40.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Txt("Set up your Home", Hq.Type.title)
        // A problem, when one is set, takes the place of the status line.
        Txt(hs.problem ?: hs.status, Hq.Type.callout)
        hs.assets.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Txt(a.label, Hq.Type.body, Modifier.width(320.dp), maxLines = 1)
                // An asset shows either Installed or a button. The button reads "Getting…" only on
                // the asset being got, and every button is disabled while installing is set for
                // any asset.
                if (a.installed) Txt("Installed", Hq.Type.callout)
                else PillButton(if (hs.installing == a.id) "Getting…" else "Get", { hs.select(a.id) }, primary = false, enabled = hs.installing == null)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // This only raises the flag; HomeStartScreen then draws ChannelPicker over the page.
            PillButton(w.home.pickYourChannels, { hs.picking = true }, primary = false)
            PillButton("Go to Home", { app.page = Page.Home })
        }
    }
}

/**
 * HomeTv indexes these by row number, so rows() must return at most four rows in this order. Row 2
 * is also the one homeAssetLabels reads.
 */
private val ROW_TITLES = listOf("Your channels", "Ready to play", "Get more", "Made by you")

@Composable
private fun HomeTv(app: AppState) {
    val hs = app.homeStart
    // It holds the last frame's time only so that the Composable reads state that changes each
    // frame.
    var frame by remember { mutableStateOf(0L) }
    // Without a drive's clock, a fire's motion follows the window's frames until it ends.
    if (HomeMotion.driven == null && hs.moving()) LaunchedEffect(hs.moves) { while (hs.moving()) withFrameNanos { frame = it } }
    val now = frame.let { HomeMotion.now } // read each frame, so the Home draws again
    val rows = hs.rows()
    // The result is compared below with a (row, index) pair, so a tile gets its border only when
    // both values match.
    val focused = hs.focused(rows)
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.offset(G.LEFT.dp, 36.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Txt("Home", Hq.Type.title)
            PillButton(w.home.pickYourChannels, { hs.picking = true }, primary = false)
        }
        // This line shows a problem first, then what is playing, and otherwise a single space.
        Txt(hs.problem ?: hs.playing ?: " ", Hq.Type.callout, Modifier.offset(G.LEFT.dp, 84.dp), maxLines = 1)
        rows.forEachIndexed { r, row ->
            Txt(ROW_TITLES[r], Hq.Type.headline, Modifier.offset(G.LEFT.dp, G.rowTop(r).dp))
            // A tile's place comes from G.tile(row, index). The row number is passed along so that
            // focus on the tile can record which row it sits in.
            row.forEachIndexed { i, tile -> HomeTileBox(hs, G.tile(r, i), tile, focused == r to i, r) }
        }
        // The G.SLOTS empty outlines are drawn first, so the filled slots and the lock draw over
        // them.
        for (s in 0 until G.SLOTS) Canvas(Modifier.at(G.slot(s.toFloat()))) {
            drawRoundRect(Hq.Colors.raised, cornerRadius = CornerRadius(8f), style = Stroke(1f))
        }
        hs.slots.forEach { (key, slot) ->
            val label = rows.flatten().firstOrNull { it.key == key }?.label ?: key
            // drawn(key, slot, now) gives a Float slot position for this frame, so a slot in
            // motion can sit between whole slots; that is why G.slot takes a Float.
            Box(Modifier.at(G.slot(hs.drawn(key, slot, now))).clip(RoundedCornerShape(8.dp)).background(Hq.Colors.raised), contentAlignment = Alignment.Center) {
                Txt(label.take(2), Hq.Type.headline, maxLines = 1)
            }
        }
        // The lock is drawn last, over the slots, at the position drawn gives for the cursor with
        // an empty key.
        LiveLock(Modifier.at(G.slot(hs.drawn("", hs.cursor, now))))
    }
}

@Composable
private fun HomeTileBox(hs: HomeStart, rect: Rect, tile: HomeTile, focused: Boolean, row: Int) {
    // The requester is remembered so that the requestFocus below reaches this same focusable node.
    val keys = remember { FocusRequester() }
    // When the focus system moves focus here, HomeFocus is rewritten with this tile's row and key,
    // keeping focus.noShift.
    Column(
        Modifier.at(rect).clip(RoundedCornerShape(10.dp)).background(Hq.Colors.panel)
            .border(if (focused) 3.dp else 0.dp, if (focused) Hq.Colors.accent else Color.Transparent, RoundedCornerShape(10.dp))
            .focusRequester(keys).onFocusChanged { if (it.isFocused) hs.focus = HomeFocus(row, hs.focus.noShift, 0, tile.key) }
            .focusable().padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Txt(tile.label, Hq.Type.body, maxLines = 2)
        Txt(tile.note, Hq.Type.caption, maxLines = 1)
    }
    // Once the picker has closed, the tile whose key matches pickReturn takes focus. pickReturn is
    // then cleared so the request is not made again.
    if (tile.key == hs.pickReturn) LaunchedEffect(tile.key) {
        keys.requestFocus()
        hs.pickReturn = null
    }
}

/** The live lock: where the next lock goes. */
@Composable
private fun LiveLock(modifier: Modifier) {
    Canvas(modifier.clip(RoundedCornerShape(8.dp)).background(Hq.Colors.accent)) {
        // The body is half the width and 30% of the height, centred, with its top at mid-height.
        // On a 40×40 slot it is 20×12, placed at (10, 20).
        val body = Size(size.width * 0.5f, size.height * 0.3f)
        val left = (size.width - body.width) / 2
        drawRoundRect(Hq.Colors.text, Offset(left, size.height * 0.5f), body, CornerRadius(3f))
        // This is the top half of an oval (start 180°, sweep 180°), 70% of the body's width and
        // inset 15% on each side. On 40×40 it runs from y 11.2 to 28.8, so it overlaps the body's
        // top.
        drawArc(Hq.Colors.text, 180f, 180f, false, Offset(left + body.width * 0.15f, size.height * 0.28f),
            Size(body.width * 0.7f, size.height * 0.44f), style = Stroke(4f))
    }
}

@Composable
private fun ChannelPicker(hs: HomeStart) {
    Box(Modifier.fillMaxSize().background(Hq.Colors.scrim), contentAlignment = Alignment.Center) {
        Column(Modifier.width(520.dp).clip(RoundedCornerShape(14.dp)).background(Hq.Colors.panel).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Txt("Your channels", Hq.Type.title)
            // The groups are the fixed HomeStart.STARTER list. A channel counts as picked when
            // favourites holds one with the same id.
            HomeStart.STARTER.forEach { g ->
                Txt(g.title, Hq.Type.headline, Modifier.padding(top = 8.dp))
                g.channels.forEach { c ->
                    val on = hs.favourites.any { it.id == c.id }
                    // hs.toggle decides the new favourites, and the check box is drawn again from
                    // favourites rather than from any local state.
                    Row(Modifier.clip(RoundedCornerShape(6.dp)).toggleable(on, role = Role.Checkbox) { hs.toggle(c) }.padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)).background(if (on) Hq.Colors.accent else Hq.Colors.raised))
                        Txt(c.name, Hq.Type.body)
                    }
                }
            }
            // Done calls closePicker, which is the same call Escape makes in onPreviewKey.
            PillButton("Done", { hs.closePicker() }, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * It places the box by the Rect's left and top and sizes it by its width and height, all read as
 * dp.
 */
private fun Modifier.at(r: Rect) = offset(r.left.dp, r.top.dp).size(r.width.dp, r.height.dp)

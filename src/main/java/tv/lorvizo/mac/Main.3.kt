package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.leaveMultiView
import tv.lorvizo.screens.ui.startMultiView
import tv.lorvizo.words.w

/** Playback, channel, multi-view and mute commands; each runs through the app's menu-owner check. */
@Composable
private fun MenuScope.mainMenuItems(
    app: AppState,
    menuOwner: Any,
) {
    val togglePause = w.app.playOrPause
    // Keyed on app and menuOwner so the same lambda instance is reused across recompositions and
    // rebuilt only when either changes.
    val doTogglePause = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // A null watching means live playback; otherwise the VOD player owns pause.
                if (app.watching == null) {
                    app.live.togglePause()
                } else {
                    app.vod.togglePause()
                }
            }
        }
    }
    Item(
        text = togglePause,
        onClick = doTogglePause,
    )

    val channelUp = w.app.channelUp
    val doChannelUp = remember(app, menuOwner) {
        {
            // Up passes -1 and Down passes +1 to zap, so the direction sign is inverted relative
            // to the arrow names; swapping them reverses channel order in the menu.
            app.ordinaryMenuAction(menuOwner) { app.zap(-1) }
        }
    }
    // Positional KeyShortcut flags are ctrl, meta, alt, shift, so this is Meta+Up.
    Item(
        text = channelUp,
        shortcut = KeyShortcut(Key.DirectionUp, false, true),
        onClick = doChannelUp,
    )

    val channelDown = w.app.channelDown
    val doChannelDown = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.zap(1) }
        }
    }
    Item(
        text = channelDown,
        shortcut = KeyShortcut(Key.DirectionDown, false, true),
        onClick = doChannelDown,
    )

    val addScreen = w.app.addAScreen
    val doAddScreen = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                // Already in multi-view: open the chooser for the next screen slot.
                val multi = app.multi
                // Setting choosing to screens.size points one past the last slot: with two screens
                // open, choosing becomes 2.
                if (multi != null) multi.choosing = multi.screens.size
                else startMultiView(app)
            }
        }
    }
    Item(
        text = addScreen,
        onClick = doAddScreen,
    )

    // Shown only while multi-view is active.
    if (app.multi != null) {
        val leaveMulti = w.app.leaveMultiView
        val doLeaveMulti = remember(app, menuOwner) {
            {
                app.ordinaryMenuAction(menuOwner) { leaveMultiView(app) }
            }
        }
        Item(
            text = leaveMulti,
            onClick = doLeaveMulti,
        )
    }

    val previousChannel = w.app.previousChannel
    val doPreviousChannel = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.flipToPrevious() }
        }
    }
    Item(
        text = previousChannel,
        onClick = doPreviousChannel,
    )

    val backToLive = w.app.backToLive
    val doBackToLive = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) { app.live.goLive() }
        }
    }
    Item(
        text = backToLive,
        onClick = doBackToLive,
    )

    val mute = w.app.mute
    val isMuted = app.muted
    val onMuteChanged = remember(app, menuOwner) {
        { _: Boolean ->
            app.ordinaryMenuAction(menuOwner) { app.toggleMute() }
        }
    }
    CheckboxItem(
        text = mute,
        checked = isMuted,
        shortcut = KeyShortcut(Key.M, false, true, true),
        onCheckedChange = onMuteChanged,
    )
}

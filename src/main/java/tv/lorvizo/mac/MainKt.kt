package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.guideShown
import tv.lorvizo.screens.ui.zoomGuide
import tv.lorvizo.words.w

// Items of the Window menu. Every action is handed to the app together with the menu's owner.
@Composable
private fun MenuScope.WindowMenu(app: AppState, menuOwner: Any) {
    // Shows as unchecked in full screen even when filled. A click ignores the new checked value
    // and just flips the fill.
    CheckboxItem(
        w.app.fillTheWindow,
        checked = app.filled && !app.fullScreen,
        shortcut = KeyShortcut(Key.Enter, meta = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.toggleFill() } }
    )
    // The label names what a click will do, based on the current full-screen state.
    Item(
        if (app.fullScreen) w.app.leaveFullScreen else w.app.enterFullScreen,
        shortcut = KeyShortcut(Key.F, ctrl = true, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleFullScreen) }
    )
    Item(w.common.back,
        shortcut = KeyShortcut(Key.LeftBracket, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner) { app.back() } }) // Command+[
    // Unlike the fill item, the new checked value is passed on rather than toggled.
    CheckboxItem(w.app.keepOnTop,
        checked = app.onTop,
        shortcut = KeyShortcut(Key.T, meta = true, alt = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.toggleOnTop(it) } })
    CheckboxItem(w.app.menuPictureInPicture,
        checked = app.pip,
        shortcut = KeyShortcut(Key.P, ctrl = true, meta = true),
        onCheckedChange = { app.ordinaryMenuAction(menuOwner) { app.togglePip(it) } })
    Separator()
    Item(if (app.layout.sidebarShut) w.app.menuShowSidebar else w.app.menuHideSidebar,
        shortcut = KeyShortcut(Key.S, ctrl = true, meta = true),
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleSidebar) })
    // Live TV keeps its groups state in the layout, the film pages in their own flag.
    val groups = if (app.page == Page.LiveTv) app.layout.liveGroupsShut else !app.vodGroupsOpen
    // Offered only on the three pages that have groups, and never while something is being
    // watched. The label names what a click will do, so it says "show" when the groups are shut.
    Item(if (groups) w.app.showGroups else w.app.hideGroups,
        onClick = { app.ordinaryMenuAction(menuOwner, app::toggleGroups) },
        enabled = app.page in listOf(Page.LiveTv, Page.Movies, Page.Series) && app.watching == null,
        shortcut = KeyShortcut(Key.G, meta = true, alt = true))
    // Guide zoom: 1 shows more detail, -1 more hours, 0 the usual zoom.
    Item(w.app.guideMoreDetail,
        shortcut = KeyShortcut(Key.Equals, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(1) } })
    // Like the other zoom items, this is disabled unless the guide is shown.
    Item(w.app.guideMoreHours,
        shortcut = KeyShortcut(Key.Minus, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(-1) } })
    Item(w.app.guideUsualZoom,
        shortcut = KeyShortcut(Key.Zero, meta = true),
        enabled = app.guideShown,
        onClick = { app.ordinaryMenuAction(menuOwner) { app.zoomGuide(0) } })
}

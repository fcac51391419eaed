package tv.lorvizo.mac

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBarScope
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import tv.lorvizo.words.w

@Composable
private fun MenuBarScope.windowAppMenuBar(
    app: AppState,
    menuOwner: Any,
) {
    // Without ordinary access only the kids playlist menu is offered.
    if (!app.ordinaryAllowed) {
        // Any kidsHolding other than Holding becomes null and is passed on as null.
        val holding = app.kidsHolding as? KidsHoldingPresentation.Holding
        Menu(text = w.app.menuPlaylist) {
            kidsPlaylistContent(holding = holding, app = app, menuScope = this)
        }
        // Returning keeps the regular menus out of this restricted bar.
        return
    }

    Menu(text = w.app.menuGo) {
        menuGoContent(app = app, menuOwner = menuOwner, menuScope = this)
    }
    Menu(text = w.app.menuView) {
        menuViewContent(app = app, menuOwner = menuOwner, menuScope = this)
    }
    Menu(text = w.app.menuPlayback) {
        menuPlaybackContent(app = app, menuOwner = menuOwner, menuScope = this)
    }
    Menu(text = w.app.menuPlaylist) {
        menuPlaylistContent(app = app, menuOwner = menuOwner, menuScope = this)
    }
    Menu(text = w.app.menuHelp) {
        menuHelpContent(app = app, menuOwner = menuOwner, menuScope = this)
    }
    if (app.dev) {
        // Unlike the other menus, this title is a literal rather than a w entry.
        Menu(text = "Develop") {
            menuDevelopContent(app = app, menuOwner = menuOwner, menuScope = this)
        }
    }
}

/** Area of the window that can be used to drag it. */
@Composable
private fun FrameWindowScope.windowDragArea(modifier: Modifier) {
    // With empty content, the modifier alone gives the area its size.
    WindowDraggableArea(modifier = modifier) { }
}

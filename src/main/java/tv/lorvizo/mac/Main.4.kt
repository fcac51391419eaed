package tv.lorvizo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.screens.ui.askAi
import tv.lorvizo.screens.ui.open
import tv.lorvizo.screens.ui.openFeedback
import tv.lorvizo.screens.ui.openInBrowser
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import tv.lorvizo.words.w

@Composable
private fun accountMenuItems(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    // Handlers are remembered on app and menuOwner, so recomposition reuses the same lambda and
    // makes a new one only when either changes.
    scope.Item(
        text = w.app.reload, onClick = remember(app, menuOwner) {
            { app.ordinaryMenuAction(menuOwner, ReloadAction(app)) }
        }, shortcut = KeyShortcut(Key.R, meta = true)
    )
    scope.Item(text = w.app.playlistsMenu, onClick = remember(app, menuOwner) {
        {
            app.ordinaryMenuAction(menuOwner) {
                open(app, Page.Settings)
                app.setSettingsSection("Playlists")
            }
        }
    })
    // When no account is available, this item is left out of the menu entirely.
    if (app.account.available) {
        // The label is picked during composition, but the click handler rereads signedIn, so the
        // action follows the account state at click time.
        scope.Item(text = if (app.account.signedIn) w.app.whosWatchingMenu else w.app.signInMenu,
            onClick = remember(app, menuOwner) {
                {
                    app.ordinaryMenuAction(menuOwner) {
                        if (app.account.signedIn) {
                            app.whosWatching = true
                        } else {
                            app.signingIn = true
                        }
                    }
                }
            })
    }
}

@Composable
private fun helpMenuItems(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    ControlsHelpMenuItem(scope, app)
    scope.Item(text = w.app.sendFeedbackMenu, onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { openFeedback(app) } }
    })
    scope.Item(text = w.app.helpFromYourAiMenu, onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { askAi(app) } }
    })
    scope.Item(text = w.app.lorvizoHelp, onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { openInBrowser("https://support.example/help") } }
    })
}

@Composable
private fun freezeTestMenuItem(
    scope: MenuScope,
    app: AppState,
    menuOwner: Any,
) {
    scope.Item(text = "Freeze the Picture (watchdog test)", onClick = remember(app, menuOwner) {
        { app.ordinaryMenuAction(menuOwner) { app.live.freezeForTest() } }
    }, shortcut = KeyShortcut(Key.Z, meta = true, alt = true))
}

@Composable
private fun whosWatchingMenuItem(
    holding: KidsHoldingPresentation.Holding?,
    app: AppState,
    scope: MenuScope,
) {
    scope.Item(
        text = w.app.whosWatchingMenu,
        enabled = holding != null,
        onClick = remember(holding, app) {
            {
                // Safe call because a null holding only disables the item rather than removing it.
                // The lambda is remembered on holding, so a click uses the holding from the latest
                // composition.
                holding?.let { app.chooseFromHolding(it.key) }
            }
        },
    )
}

package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene

import kotlin.jvm.internal.Ref

import tv.lorvizo.screens.ui.AppState

/** Replaces the current scene with a new one showing the app state. */
private fun fresh(
    width: Int,
    height: Int,
    scene: Ref.ObjectRef<ImageComposeScene>,
    app: AppState,
    screen: Int,
    focus: Int,
) {
    // Closes the previous scene before replacing it. The safe call allows an unset first scene.
    scene.element?.close()
    scene.element = ImageComposeScene(width, height) { SnapshotRoot(app, screen, focus) }
}

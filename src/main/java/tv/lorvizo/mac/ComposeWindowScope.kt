package tv.lorvizo.mac

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope

/** Exposes an existing [ComposeWindow] as a [FrameWindowScope]. */
internal class ComposeWindowScope(
    override val window: ComposeWindow,
) : FrameWindowScope

package tv.lorvizo.screens.ui.kids

/** What the kids' screen shows while it is held (time is up, or a grown-up must choose). */
sealed interface KidsHoldingPresentation {
    /** Held for the viewer [key] ("profile id"); only choosing who is watching lets it go. */
    data class Holding(val key: String, val name: String) : KidsHoldingPresentation
}

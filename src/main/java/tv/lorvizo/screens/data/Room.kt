package tv.lorvizo.screens.data

import tv.lorvizo.screens.data.ScreenLayout.Bounds

/** Keeps a saved window on the screens there are now. */
object Room {
    /**
     * [saved] moved (and shrunk if needed) onto the screen it overlaps most, or onto the first
     * screen when it overlaps none; never smaller than [leastW] × [leastH] where the screen allows.
     * Null when nothing was saved; [saved] as it is when no screen is known.
     */
    fun place(saved: Bounds?, screens: List<Bounds>, leastW: Float = 640f, leastH: Float = 400f): Bounds? {
        if (saved == null || screens.isEmpty()) return saved
        val screen = screens.maxBy { overlap(saved, it) }.takeIf { overlap(saved, it) > 0f } ?: screens.first()
        val w = saved.width.coerceAtLeast(leastW).coerceAtMost(screen.width)
        val h = saved.height.coerceAtLeast(leastH).coerceAtMost(screen.height)
        val x = saved.x.coerceIn(screen.x, screen.x + screen.width - w)
        val y = saved.y.coerceIn(screen.y, screen.y + screen.height - h)
        return Bounds(x, y, w, h)
    }

    private fun overlap(a: Bounds, b: Bounds): Float =
        (minOf(a.x + a.width, b.x + b.width) - maxOf(a.x, b.x)).coerceAtLeast(0f) *
            (minOf(a.y + a.height, b.y + b.height) - maxOf(a.y, b.y)).coerceAtLeast(0f)
}

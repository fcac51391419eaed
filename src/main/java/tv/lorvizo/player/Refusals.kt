package tv.lorvizo.player

/** A stream the provider refuses (HTTP 401 or 403): it is not retried. */
object Refusals {
    /** What the viewer is told. */
    const val MESSAGE = "The provider refused this channel. Your subscription may not include it."
}

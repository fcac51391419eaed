package tv.lorvizo.source

/** A stream to open, with the user agent the provider expects, if any. */
data class StreamRequest(val url: String, val userAgent: String? = null)

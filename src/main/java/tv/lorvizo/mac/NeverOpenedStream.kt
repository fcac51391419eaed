package tv.lorvizo.mac

import tv.lorvizo.source.StreamRequest

/** Stream request pointing at a local address that is never opened. */
internal suspend fun neverOpenedStream(): StreamRequest =
    StreamRequest("http://127.0.0.1:9/never-opened")

package tv.lorvizo.mac

import java.io.File

import kotlinx.coroutines.runBlocking

/** Fake portal MAC address and serial number. */
val FAKE_PORTAL_MAC = "00:1A:79:12:AB:CD"
val FAKE_PORTAL_SERIAL = "123456N654321"

/**
 * Phase 4: runs the portal, server, api and subtitle checks against the given endpoints,
 * writing its output into [dir].
 */
fun phase4(dir: File, portal: String, server: String, api: String, subtitles: String) {
    // Blocks the calling thread until all checks finish; phase4Body takes dir last, not first.
    runBlocking { phase4Body(portal, server, api, subtitles, dir) }
}

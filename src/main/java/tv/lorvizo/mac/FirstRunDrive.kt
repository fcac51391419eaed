package tv.lorvizo.mac

import kotlinx.coroutines.runBlocking
import java.io.File

/** Run the first-run drive against the given portal, server, M3U and API, blocking until it is done. */
fun firstRunDrive(
    dir: File,
    portal: String,
    server: String,
    m3u: String,
    api: String,
) {
    // Blocks the caller until the drive completes; its failures surface here.
    runBlocking {
        firstRunDriveBlock(portal, server, m3u, api, dir)
    }
}

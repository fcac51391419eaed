package tv.lorvizo.mac

import kotlinx.coroutines.runBlocking
import java.io.File

/** Run the family help drive against [api] and [server], blocking until it is done. */
fun familyHelpDrive(
    dir: File,
    api: String,
    server: String,
) {
    // Blocks the calling thread until the drive finishes; its failures surface here.
    runBlocking {
        familyHelpDriveBlock(api, server, dir)
    }
}

package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.runBlocking

fun railDrive(dir: File, api: String, email: String) {
    // Blocks the calling thread until the whole drive finishes.
    runBlocking { railDriveBody(api, dir, email) }
}

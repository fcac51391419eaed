package tv.lorvizo.mac

import java.io.File

import kotlinx.coroutines.runBlocking

// Runs the drive-watching session for the given folder and server, blocking until it ends.
fun watchingDrive(dir: File, server: String) {
    // runBlocking holds the calling thread until watchDrive returns or throws.
    runBlocking { watchDrive(server, dir) }
}

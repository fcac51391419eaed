package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Blocks the calling thread. The Nothing type means callers never resume after it.
 */
fun backDrive(dir: File, server: String): Nothing =
    runBlocking { BackDriveRun(server, dir) }

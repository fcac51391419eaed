package tv.lorvizo.mac

import java.io.File

/**
 * Blocks the calling thread. The Nothing type means callers never resume after it.
 */
fun backDrive(dir: File, server: String): Nothing =
    backDrive(server, dir)

package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.runBlocking

/** Runs the SportsPlus drive sync for [email] against [api] into [dir],
 *  blocking until it finishes. */
fun sportsPlusDrive(dir: File, api: String, email: String) {
    // Blocks the calling thread; sync exceptions propagate to the caller.
    runBlocking { syncSportsPlusDrive(api, dir, email) }
}

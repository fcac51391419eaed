package tv.lorvizo.mac

import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

private val json = Json { configureJson(this) }

private val NO_PROGRAMME = setOf(
    "nodetailsavailable", "tobeannounced", "tba", "localorigination",
    "offair", "noinformation", "noprogramme", "noprogram",
)

private val CHANNEL_KINDS = setOf("favourite", "recent")

private val TITLE_KINDS = setOf("mylist", "follow", "tfollow", "progress", "tprogress")

/** Runs the matching pass to completion and exits the process with 0 on success, 1 on failure. */
fun matchingDrive(dir: File, vod: String, episodes: Int, searches: Int, offline: Boolean): Nothing {
    // runCatching catches every Throwable, errors included, so any failure of the pass is printed
    // and turns into exit code 1.
    val ok = runCatching {
        runBlocking { matching(dir, vod, episodes, searches, offline) }
    }.onFailure {
        println("matching: failed: $it")
        it.printStackTrace()
    }.isSuccess
    // exitProcess never returns, which is what allows the Nothing return type.
    exitProcess(if (ok) 0 else 1)
}

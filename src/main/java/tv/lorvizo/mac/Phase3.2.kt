package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.runBlocking

fun phase3(dir: File, server: String, api: String, d1: File?) {
    runBlocking {
    }
}

/** runs one statement against the local wrangler D1 and fails with its output on a non-zero exit. */
fun d1sql(apiDir: File, sql: String) {
    // Stderr is merged so a failure message shows wrangler's errors.
    val p = ProcessBuilder(
        "npx", "wrangler", "d1", "execute", "lorvizo", "--local",
        "-c", "wrangler.jsonc", "--persist-to", "../.wrangler-state", "--command", sql,
    ).directory(apiDir).redirectErrorStream(true).start()
    // Drained before waitFor so a full pipe cannot stall wrangler.
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "d1: $out" }
}

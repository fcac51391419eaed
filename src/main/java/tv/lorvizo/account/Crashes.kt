package tv.lorvizo.account

import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.Serializable

/** The fault that ended a run, kept in a file until the next run has reported it. */
object Crashes {
    /** [summary] "Kind: message"; [place] the app's own frame it came from, "Class.method (File.kt:12)". */
    @Serializable
    data class Crash(val summary: String, val place: String? = null, val version: String = "", val at: Long = 0,
        val stack: String = "")

    /** From now on, a fault no one caught is written to [file] before the process goes on to die. */
    fun install(file: File, version: String) {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val crash = of(e, version)
                file.parentFile?.mkdirs()
                file.writeText(accountJson.encodeToString(Crash.serializer(), crash))
                Plain.log("crash: ${crash.summary}${crash.place?.let { " at $it" } ?: ""}")
            }
            before?.uncaughtException(thread, e) ?: exitProcess(1)
        }
    }

    /** The crash [file] holds, if any. */
    fun held(file: File): Crash? = runCatching { accountJson.decodeFromString(Crash.serializer(), file.readText()) }.getOrNull()

    /** The crash has been reported. */
    fun done(file: File) {
        file.delete()
    }

    private fun of(e: Throwable, version: String): Crash {
        val frame = generateSequence(e) { it.cause }.flatMap { it.stackTrace.asSequence() }
            .firstOrNull { it.className.startsWith("tv.lorvizo.") }
        return Crash("${e::class.simpleName}: ${e.message}".take(300),
            frame?.let { "${it.className.substringAfterLast('.')}.${it.methodName} (${it.fileName}:${it.lineNumber})" },
            version, System.currentTimeMillis(), e.stackTraceToString().take(8000))
    }
}

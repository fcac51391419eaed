package tv.lorvizo.mac.data

import java.io.File
import java.lang.management.ManagementFactory
import java.net.URI
import java.util.Properties
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.platform.DeviceInfo

// What this Mac is called and made of, and which build is running on it. Everything here is
// best-effort: when a lookup fails, the Mac still reports itself as a Mac.
object ThisMac : DeviceInfo {
    // Release and build number from the build properties bundled with the app.
    val VERSION get() = build.getProperty("release") ?: "1.0.0"
    /**
     * A missing or non-numeric build number reads as 0.
     */
    val BUILD: Int get() = build.getProperty("build")?.toIntOrNull() ?: 0

    // The release, the build number and the commit, marked when the build was made locally.
    val VERSION_NAME: String
        get() = buildString {
            append(VERSION).append(" (").append(BUILD)
            append(" · ").append(build.getProperty("commit") ?: "unknown")
            if (build.getProperty("local") == "true") append(" · local")
            append(")")
        }

    // The version label, e.g. "for Mac 1.0.0".
    val APP_VERSION: String get() = "for Mac $VERSION"

    override val appVersion: String get() = APP_VERSION
    override val versionName: String get() = VERSION_NAME
    override val release: String get() = VERSION

    override val productName: String get() = "Screens for Mac"

    override val systemName: String get() = "macOS"
    override val systemVersion: String get() = System.getProperty("os.version")

    override val productionAccount get() = Service.production

    // Model, name, memory and time zone of this Mac.
    override fun facts(): JsonObject = buildJsonObject {
        put("model", model)
        put("name", name)
        put("macOS", System.getProperty("os.version"))
        put("kind", "mac")
        (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.let {
            // Bytes become whole MiB, rounded down.
            put("memoryMb", it.totalMemorySize / (1024 * 1024))
            put("freeMemoryMb", it.freeMemorySize / (1024 * 1024))
        }
        // This is the heap the JVM holds now, not its maximum.
        put("appMemoryMb", Runtime.getRuntime().totalMemory() / (1024 * 1024))
        val zone = TimeZone.getDefault()
        put("timeZone", zone.id)
        // The offset is taken at this moment, so daylight saving counts; UTC+5:30 gives 330.
        put("utcOffsetMin", zone.getOffset(System.currentTimeMillis()) / 60_000)
    }

    // The computer name set on this Mac, at most 60 characters.
    override val name: String by lazy { run("scutil", "--get", "ComputerName")?.take(60) ?: "Mac" }

    // The marketing model name when system_profiler reports one, plus the hw.model identifier.
    override val model: String by lazy {
        val id = run("sysctl", "-n", "hw.model")
        val marketing = run("system_profiler", "SPHardwareDataType")?.lineSequence()
            ?.firstOrNull { it.trim().startsWith("Model Name:") }?.substringAfter(':')?.trim()
        // Without a model name this falls back to "Mac". A result looks like "MacBook Pro
        // (MacBookPro18,3)", cut to 80 characters.
        listOfNotNull(marketing ?: "Mac", id?.let { "($it)" }).joinToString(" ").take(80)
    }

    // Which service this build signs in to.
    object Service {
        const val PRODUCTION_URL: String = "https://api.screens.example/v1"
        const val LOCAL_URL: String = "http://127.0.0.1:8787/api/v1"
        val production get() = build.getProperty("account") == "production"

        // A build without a production account only signs in to a service on this Mac.
        fun choose(asked: String?, log: EventLog): String {
            val wanted = asked ?: if (production) PRODUCTION_URL else LOCAL_URL
            // With no URL asked, a non-production build gets LOCAL_URL, which passes the local
            // check.
            if (production || isLocal(wanted)) return wanted
            log.add("account: $asked turned away; this build signs in only to a test service on this Mac")
            return LOCAL_URL
        }

        /**
         * A malformed URL, or one without a host, gives null and counts as not local. URI keeps
         * the brackets on an IPv6 host.
         */
        fun isLocal(url: String) =
            runCatching { URI(url).host?.lowercase() }.getOrNull() in setOf("127.0.0.1", "localhost", "[::1]", "::1")
    }

    // The .app bundle this run was launched from: three levels above the jpackage launcher,
    // or null when the app is not running from a bundle.
    val appBundle: File? by lazy {
        // jpackage.app-path names the launcher in X.app/Contents/MacOS, so the third parent is
        // X.app.
        System.getProperty("jpackage.app-path")?.let(::File)?.absoluteFile?.parentFile?.parentFile?.parentFile?.let {
            it.takeIf { d -> d.name.endsWith(".app") && File(d, "Contents/Info.plist").isFile }
        }
    }

    // The bundled build properties; empty when the resource is missing.
    private val build: Properties by lazy {
        Properties().apply {
            // A missing resource leaves the set empty, so every property lookup falls back to its
            // default.
            ThisMac::class.java.getResourceAsStream("/hq/build.properties")?.use { load(it) }
        }
    }

    // Runs a command and returns its trimmed output; null on failure, on empty output or after 5 seconds.
    private fun run(vararg command: String): String? = try {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        // A run that lasts past 5 seconds is destroyed and yields null. Output is read only once
        // the process has exited.
        if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroy(); null }
        else p.inputStream.bufferedReader().readText().trim().ifEmpty { null }
    } catch (e: Throwable) { null }
}

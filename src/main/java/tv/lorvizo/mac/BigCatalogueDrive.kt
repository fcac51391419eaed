package tv.lorvizo.mac

import java.lang.management.ManagementFactory
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodLoad

/// Drive the full Xtream load — live, guide, VOD categories — against a server on this Mac,
/// then report what the heap and the disk log hold once it settles. Home usability is reported
/// as its own moment, not folded into completion.
fun bigCatalogueDrive(server: String): Nothing = runBlocking {
    // This check runs before the temp directory is created, so a rejected server leaves nothing
    // behind.
    require(ThisMac.Service.isLocal(server)) { "--bigcatalogue takes only a server on this Mac" }
    val home = Files.createTempDirectory("hq-big").toFile()
    val log = EventLog(home.resolve("Logs"))
    val catalog = Catalog(this, log)
    val runtime = Runtime.getRuntime()
    fun usedMb() = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    val pid = ProcessHandle.current().pid()
    // Resident set size via `ps`, in MB; -1 when it can't be read.
    fun rssMb(): Long = runCatching {
        // The trailing "=" in "rss=" drops the ps header, so the output parses as a bare number in
        // KB, which /1024 turns into MB.
        ProcessBuilder("ps", "-o", "rss=", "-p", "$pid").start()
            .inputStream.bufferedReader().readText().trim().toLong() / 1024
    }.getOrDefault(-1)
    var heapPeakMb = 0L
    var rssPeakMb = 0L
    val started = System.currentTimeMillis()
    catalog.load(SourceConfig.Xtream(host = server, username = "demo", password = "demo"))
    var usableAt = 0L
    var lastProgress = ""
    // Poll until everything has landed or the 15-minute deadline passes, noting along the way
    // when Home becomes usable.
    while (System.currentTimeMillis() - started < 15 * 60_000) {
        delay(500)
        heapPeakMb = maxOf(heapPeakMb, usedMb())
        val rss = rssMb()
        // A failed read gives -1, which never lifts the peak because it starts at 0.
        rssPeakMb = maxOf(rssPeakMb, rss)
        val ready = catalog.state.value as? Catalog.State.Ready
        val vodTitles = catalog.vod.value.values.sumOf { it.size }
        val progress = "channels ${ready?.channels?.size ?: 0}, guide ${catalog.guide.value.size} " +
            "channels, ${catalog.vod.value.size} of ${catalog.vodCategories.value.size} " +
            "categories, $vodTitles titles"
        // Print only when the counts change, so unchanged polls stay silent.
        if (progress != lastProgress) {
            println("big: ${(System.currentTimeMillis() - started) / 1000}s heap ${usedMb()} MB, " +
                "rss $rss MB: $progress")
            lastProgress = progress
        }
        // Home usable = every category its rows show has loaded.
        val categories = catalog.vodCategories.value
        // The usableAt check makes the usable moment print only once.
        if (usableAt == 0L && ready != null && categories.isNotEmpty()) {
            val home = VodLoad.home(categories, catalog.skipsAhead())
            if (home.all { it.id in catalog.vod.value }) {
                usableAt = System.currentTimeMillis()
                // Milliseconds to seconds with one decimal: 12345 ms becomes 123, then 12.3 s.
                println("big: usable in ${(usableAt - started) / 100 / 10.0}s (${categories.size} " +
                    "categories listed, Home's rows in)")
            }
        }
        // Done = everything LANDED, not merely started.
        val done = ready != null && !catalog.guideLoading.value &&
            catalog.guide.value.isNotEmpty() && categories.isNotEmpty() &&
            catalog.vodLeft.value == 0 && catalog.vod.value.isNotEmpty()
        if (done) break
    }
    // Settle, then measure what the session still holds.
    System.gc(); delay(1000); System.gc()
    val heldMb = usedMb()
    val ready = catalog.state.value as? Catalog.State.Ready
    println("big: kept ${ready?.channels?.size} channels, ${catalog.guide.value.values.sumOf { it.size }} " +
        "programmes, ${catalog.vod.value.values.sumOf { it.size }} titles")
    println("big: done in ${(System.currentTimeMillis() - started) / 100 / 10.0}s; heap peak $heapPeakMb MB, " +
        "held after GC $heldMb MB, rss peak $rssPeakMb MB, max heap ${runtime.maxMemory() / (1024 * 1024)} MB " +
        "(${ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("-Xmx") }})")
    log.latest(12).reversed().forEach { println("big: log: $it") }
    home.deleteRecursively()
    // exitProcess never returns, which satisfies the Nothing return type. The temp home is removed
    // just before it.
    exitProcess(0)
}

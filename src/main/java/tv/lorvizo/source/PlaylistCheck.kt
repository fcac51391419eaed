package tv.lorvizo.source

import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import tv.lorvizo.account.CheckReport
import tv.lorvizo.account.CheckReport.Fix
import tv.lorvizo.account.CheckReport.Step

/**
 * A playlist looked at step by step, the way a viewer would find its trouble: whether its provider answers
 * (and on which address), whether the account is still good, whether its channels open (and in which
 * format they would), and whether the guide matches them. Each step goes to [log] as "check: <step> ...".
 */
object PlaylistCheck {
    /** How many channels are opened to see whether they play. */
    const val TRIED = 12

    suspend fun run(config: SourceConfig, log: (String) -> Unit): CheckReport = withContext(Dispatchers.IO) {
        val steps = mutableListOf<Step>()
        fun add(s: Step) { steps += s; log("check: ${s.step} ${s.state} · ${s.title}${s.detail.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""}") }
        val source: Source = when (config) {
            is SourceConfig.Xtream -> XtreamSource(config)
            is SourceConfig.M3u -> M3uSource(config.url)
            is SourceConfig.Stalker -> StalkerSource(config.portal)
        }
        val lineup = runCatching { source.loadLineup() }.getOrElse {
            add(Step("connection", "fail", "The provider doesn't answer", it.message ?: ""))
            return@withContext CheckReport(steps)
        }
        val where = source.addressNow()
        if (config is SourceConfig.Xtream && where != null && !where.startsWith("the main address")) {
            val backup = where.substringAfter("(").substringBefore(")")
            add(Step("connection", "warn", "The main address doesn't answer; $where does", config.host, Fix("Use the Backup Address", "address", backup)))
        } else add(Step("connection", "ok", "The provider answers", where ?: ""))
        if (config is SourceConfig.Xtream) add(account(config, where?.substringAfter("(")?.substringBefore(")") ?: config.host))

        // The channels: opened in the playlist's format, and those that don't open in the other one.
        val tried = lineup.channels.take(TRIED)
        val closed = tried.filterNot { opens(source, it) }
        val other = (config as? SourceConfig.Xtream)?.let { x -> x.withStreamFormat(if (x.streamFormat == "hls") "ts" else "hls") }
        val better = other?.let { o -> XtreamSource(o).let { s -> closed.filter { opens(s, it) } } }.orEmpty()
        add(when {
            closed.isEmpty() -> Step("channels", "ok", "The channels open", "${tried.size} of ${tried.size} tried")
            better.size * 2 >= closed.size && other != null -> Step("channels", "fail", "The channels open as ${label(other.streamFormat)}, not as ${label(config.streamFormat)}",
                "${closed.size} of ${tried.size} don't open; ${better.size} of them open as ${label(other.streamFormat)}",
                Fix("Switch to ${label(other.streamFormat)}", "format", other.streamFormat))
            else -> Step("channels", if (closed.size == tried.size) "fail" else "warn", "Some channels don't open", closed.joinToString { it.name })
        })

        // The guide: what it has for the channels, and what it would have matched by name.
        val guided = guided(source, lineup.channels)
        add(when {
            guided > 0 -> Step("guide", "ok", "The guide has programmes", "for $guided of ${lineup.channels.size} channels")
            config is SourceConfig.Xtream && !config.guideByName && guided(XtreamSource(config.withGuideByName(true)), lineup.channels) > 0 ->
                Step("guide", "warn", "The guide's channels have other ids", "matched by name, it fills", Fix("Match the Guide by Name", "guide", "name"))
            else -> Step("guide", "warn", "The guide has nothing for these channels")
        })
        CheckReport(steps)
    }

    /** [config] with [fix] applied. */
    fun fixed(config: SourceConfig, fix: Fix): SourceConfig = when {
        config !is SourceConfig.Xtream -> config
        fix.kind == "address" -> config.copy(host = fix.value, backups = (listOf(config.host) + config.backups) - fix.value)
        fix.kind == "format" -> config.withStreamFormat(fix.value)
        fix.kind == "guide" -> config.withGuideByName(true)
        else -> config
    }

    private fun label(format: String) = if (format == "hls") "HLS" else "TS"

    private suspend fun account(config: SourceConfig.Xtream, address: String): Step {
        val q = "username=${URLEncoder.encode(config.username, Charsets.UTF_8)}&password=${URLEncoder.encode(config.password, Charsets.UTF_8)}"
        val user = runCatching { Json.parseToJsonElement(Http.text("$address/player_api.php?$q")).jsonObject["user_info"] as? JsonObject }.getOrNull()
            ?: return Step("account", "warn", "The account's state isn't said")
        fun s(key: String) = (user[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val ends = s("exp_date").toLongOrNull()
        val ended = Instant.ofEpochSecond(ends ?: 0).toString().substringBefore('T')
        return when {
            s("auth") != "1" -> Step("account", "fail", "The provider refuses the name and password")
            !s("status").equals("Active", true) || (ends != null && ends < System.currentTimeMillis() / 1000) ->
                Step("account", "fail", "The account has run out", "${s("status")}${ends?.let { ", until $ended" } ?: ""}")
            else -> Step("account", "ok", "The account is active", ends?.let { "until $ended" } ?: "")
        }
    }

    /** Whether [channel]'s stream answers with something to play within a few seconds. */
    private suspend fun opens(source: Source, channel: SourceChannel): Boolean = runCatching {
        val request = source.liveStream(channel)
        val call = Http.client.newCall(Request.Builder().url(request.url).apply { request.userAgent?.let { header("User-Agent", it) } }.build())
        call.timeout().timeout(5, TimeUnit.SECONDS)
        call.execute().use { r -> r.isSuccessful && (r.body?.source()?.request(1) == true) }
    }.getOrDefault(false)

    /** How many of [channels] the guide has programmes for, from an hour ago to three hours on. */
    private suspend fun guided(source: Source, channels: List<SourceChannel>): Int {
        val now = System.currentTimeMillis() / 1000
        val found = HashSet<String>()
        runCatching { source.streamGuide(channels.map { GuideChannel(it.id, it.epgId, it.name) }, now - 3600, now + 3 * 3600) { part -> part.forEach { found += it.channelId } } }
        return found.size
    }
}

/*
 * Compares the saved playlists of the signed-in account against each other and writes the findings
 * as a markdown report. matching loads each playlist's provider through ProviderLoad (online
 * unless offline) and then runs four steps in order. pair measures how one provider's channel and
 * title indexes find another's rows. searchCheck looks sampled titles up on the other provider.
 * episodesCheck compares season/episode numbers of the shows found. dansThings tallies how the
 * account's synced items match. Every section is appended to one StringBuilder that becomes
 * report.md, and episode summaries pass through episodes.md. matchingDrive wraps the run and sets
 * the process exit code, while LinkageCells lazily links and caches a type switch over the
 * SourceConfig variants.
 */
package tv.lorvizo.mac

import java.io.File
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.math.abs
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountSharedSession
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.SyncItem
import tv.lorvizo.mac.data.ThisMac
import tv.lorvizo.match.ChannelIndex
import tv.lorvizo.match.Match
import tv.lorvizo.match.MatchChannel
import tv.lorvizo.match.MatchTitle
import tv.lorvizo.match.MatchedBy
import tv.lorvizo.match.RowKind
import tv.lorvizo.match.SameNames
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.StalkerSource
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.XtreamSource

/**
 * Programme titles that mean no real programme. onAt compares each cleaned title against this set
 * and returns null on a hit, so spot checks skip channels whose guide only shows such
 * placeholders.
 */
private val NO_PROGRAMME = setOf(
    "nodetailsavailable", "tobeannounced", "tba", "localorigination",
    "offair", "noinformation", "noprogramme", "noprogram", "livebeeld", "live",
)

/**
 * Sync item kinds that dansThings matches through a provider's channelIndex.
 */
private val CHANNEL_KINDS = setOf("favourite", "recent")

/**
 * Sync item kinds treated as titles: dansSeries, dansTitles and dansThings filter on these, and
 * dansThings matches them through lookup.
 */
private val TITLE_KINDS = setOf("mylist", "follow", "tfollow", "progress", "tprogress")

/** Runs the matching pass to completion and exits the process with 0 on success, 1 on failure. */
fun matchingDrive(dir: File, vod: String, episodes: Int, searches: Int, offline: Boolean): Nothing {
    // Any exception thrown inside matching, including the check for a missing account file, ends
    // here instead of escaping.
    val ok = runCatching {
        runBlocking { matching(dir, vod, episodes, searches, offline) }
    }.onFailure {
        println("matching: failed: $it")
        it.printStackTrace()
    }.isSuccess
    // exitProcess never returns, which is why the function is typed Nothing.
    exitProcess(if (ok) 0 else 1)
}

/**
 * Fetches the season/episode numbers of each show pair on both sources and reports how often the
 * two lists agree.
 */
private suspend fun episodesCheck(
    x: Provider, y: Provider, dans: Set<String>,
    pairs: List<Pair<MatchTitle, MatchTitle>>, n: Int, out: StringBuilder, say: (String) -> Unit,
) {
    // A provider without a live source, such as an offline run or a skipped portal, gets no
    // episodes section at all.
    val xs = x.source ?: return
    val ys = y.source ?: return
    // Shows already in dans come first; the rest keep a fixed shuffled order
    val shows = pairs.distinctBy { it.first.id }.shuffled(Random(7))
        .sortedBy { it.first.id !in dans }.take(n)
    // same counts shows with identical number sets, overlap sums per-show percentages, and tried
    // counts shows with episodes listed on both sides; tried is the divisor for the average.
    var same = 0
    var overlap = 0
    var tried = 0
    val rows = StringBuilder()
    for ((a, b) in shows) {
        // A failed fetch on either side skips the show without counting it; continue works here
        // because getOrElse is inline.
        val ea = runCatching { numbers(xs, a) }.getOrElse { continue }
        val eb = runCatching { numbers(ys, b) }.getOrElse { continue }
        if (ea.isEmpty() || eb.isEmpty()) continue
        tried++
        val both = (ea intersect eb).size
        if (ea == eb) same++
        overlap += 100 * both / maxOf(1, minOf(ea.size, eb.size))
        // For shows that differ, the row shows up to four numbers found on each side but missing
        // on the other.
        rows.append(row(a.title, ea.size.toString(), eb.size.toString(), both.toString(), if (ea == eb) "same" else "differs: ${(ea - eb).take(4)} / ${(eb - ea).take(4)}"))
        // Pauses between shows to pace requests to the sources.
        delay(250)
    }
    out.append(
        "\n## Episodes, ${x.label} and ${y.label}\n\n" +
            "$tried shows found on ${y.label}, episodes listed on both: " +
            "the same season/episode numbers for $same; on average ${if (tried == 0) "–" else "${overlap / tried}%"} " +
            "of the shorter list is on the other.\n\n" +
            row("Show", x.label, y.label, "in both", "") + row("---", "---", "---", "---", "---") + rows,
    )
    say("episodes ${x.label}/${y.label}: $tried shows, $same the same")
}

private fun matchingSay(s: String) = println("matching: $s")

/**
 * Two cleaned titles count as alike when either is a prefix of the other, so a short guide title
 * matches a longer one that starts with it.
 */
private fun alike(mine: String, t: String) = mine == t || mine.startsWith(t) || t.startsWith(mine)

/**
 * Counts the entries that pass test and shows the count with its share of the list; pct gives "–"
 * for an empty list.
 */
private fun searchCheckCount(
    list: List<Map.Entry<MatchTitle, Match<MatchTitle>>>,
    test: (MatchTitle, Match<MatchTitle>) -> Boolean,
): String {
    val i = list.count { (t, r) -> test(t, r) }
    return "$i (${pct(i, list.size)})"
}

/**
 * Adds up the tally for every given MatchedBy value (null stands for items not looked up) and
 * shows the sum as a share of unique. For example, GuideId 3 plus TmdbId 0 out of 12 items gives
 * "3 (25%)".
 */
private fun countFor(
    res: Map<MatchedBy?, Int>,
    unique: List<Triple<String, String, JsonObject?>>,
    vararg m: MatchedBy?,
): String {
    val i = m.sumOf { res[it] ?: 0 }
    return "$i (${pct(i, unique.size)})"
}

/**
 * Label letter, playlist kind and, for a disabled playlist, "(off)".
 */
private fun playlistLabel(labels: Map<String, String>, playlist: RemotePlaylist) =
    "${labels[playlist.id]} ${playlist.kind}${if (playlist.enabled) "" else " (off)"}"

/**
 * ignoreUnknownKeys lets saved files with extra fields still decode. explicitNulls false leaves
 * null properties out when encoding.
 */
private fun configureJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.encodeDefaults = true
    builder.explicitNulls = false
}

/**
 * Formats one byte as two lowercase hex digits.
 */
private fun formatByte(byte: Byte) = "%02x".format(byte)

/**
 * These predicates take (title, match) so they fit the test parameter of searchCheckCount.
 */
private fun foundBy(m: MatchedBy, t: MatchTitle, r: Match<MatchTitle>) = r.by == m
private fun isAmbiguous(t: MatchTitle, r: Match<MatchTitle>) = r.ambiguous
/**
 * Only non-null candidate years are counted, so candidates without a year never make a title look
 * split.
 */
private fun hasSeveralYears(t: MatchTitle, r: Match<MatchTitle>) = r.candidates.mapNotNull { it.key.year }.distinct().size > 1
private fun titleWithYear(title: MatchTitle) = "\"${title.title}\" (${title.year})"

/** Throws any throwable, checked or not, without declaring it. */
internal fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}

/** Caches a linked value per cell; a failed link is kept and rethrown on every use. */
private class LinkageCells(
    private val value: Any?,
    private val error: LinkageError?,
) {
    /**
     * A stored error takes precedence and is thrown again on every call.
     */
    fun get(): Any? = error?.let { throw it } ?: value

    companion object {
        /**
         * One slot per linked thing, indexed by typeSwitchArmCell and typeSwitchHandleCell.
         */
        private val cells = AtomicReferenceArray<LinkageCells?>(2)

        fun keep(
            cell: Int,
            value: Any?,
            error: LinkageError?,
        ): LinkageCells? {
            // compareAndSet lets only the first result be stored; later or racing callers get the
            // stored cell, so all threads see the same call site or the same error.
            cells.compareAndSet(cell, null, LinkageCells(value, error))
            return cells.get(cell)
        }

        /**
         * Calls the bootstrap with (lookup, name, type, labels…) and checks that the result is a
         * CallSite whose target has exactly the requested type in arguments[2]. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                val linked = bootstrap.invokeWithArguments(*arguments)
                if (linked !is CallSite) throw ClassCastException()
                if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
                linked
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup. It casts the bootstrap result to
         * the class in arguments[2] through an identity handle, with the same error wrapping as
         * site.
         */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) throw BootstrapMethodError()
            val type = arguments[2] as Class<*>
            MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        /**
         * Turns a reflective exception into the matching LinkageError subtype. A cause that
         * already is a LinkageError is returned as is, and anything else becomes
         * IncompatibleClassChangeError with the cause attached.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            if (thrown.cause is LinkageError) return thrown.cause as LinkageError
            val error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) return IllegalAccessError(thrown.message).apply { initCause(thrown.cause ?: thrown) }
            if (thrown is NoSuchMethodException) return NoSuchMethodError(thrown.message).apply { initCause(thrown.cause ?: thrown) }
            if (thrown is NoSuchFieldException) return NoSuchFieldError(thrown.message).apply { initCause(thrown.cause ?: thrown) }
            return error.apply { initCause(thrown.cause ?: thrown) }
        }

        /**
         * Always throws its argument, as rethrow does.
         */
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown
        }

        /**
         * Slot indices into cells; each must stay below the array length of 2.
         */
        val typeSwitchArmCell = 0
        val typeSwitchHandleCell = 1

        /** Dispatches target over the SourceConfig variants through SwitchBootstraps.typeSwitch. */
        fun typeSwitchArm(target: Any?, restart: Int): Int {
            // The call site is linked on first use only; after that the cached cell, or its cached
            // failure, is reused.
            var typeSwitchFacade = cells.get(typeSwitchArmCell)
            if (typeSwitchFacade == null) {
                typeSwitchFacade = try {
                    keep(typeSwitchArmCell, site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchMethodType(), SourceConfig.Stalker::class.java, SourceConfig.Xtream::class.java, SourceConfig.M3u::class.java), null)
                } catch (error: LinkageError) {
                    keep(typeSwitchArmCell, null, error)
                }
            }
            // invokeExact needs the exact (Object, int)int shape that typeSwitchMethodType
            // declares. Any throwable from the target is rethrown as is through pass.
            return try {
                (typeSwitchFacade!!.get() as CallSite).target.invokeExact(target, restart) as Int
            } catch (thrown: Throwable) {
                throw pass<Throwable>(thrown)
            }
        }
        /**
         * Looks up SwitchBootstraps.typeSwitch once. A lookup failure is stored as a LinkageError,
         * so later calls throw the same error instead of retrying.
         */
        private fun typeSwitchHandle(): MethodHandle {
            var linked = cells.get(typeSwitchHandleCell)
            if (linked == null) {
                linked = try {
                    keep(typeSwitchHandleCell, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapMethodType()), null)
                } catch (error: ReflectiveOperationException) {
                    keep(typeSwitchHandleCell, null, failure(error))
                } catch (error: LinkageError) {
                    keep(typeSwitchHandleCell, null, error)
                }
            }
            return linked!!.get() as MethodHandle
        }
        /**
         * The bootstrap shape (Lookup, String, MethodType, Object[]) returning CallSite, with the
         * labels passed as the trailing array.
         */
        private fun bootstrapMethodType() = MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, arrayOf<Any>().javaClass)
        /**
         * The shape of the linked switch: (Object target, int restart) returning int.
         */
        private fun typeSwitchMethodType() = MethodType.methodType(Int::class.javaPrimitiveType!!, Any::class.java, Int::class.javaPrimitiveType!!)
    }
}

/**
 * Shared instance used to decode the saved account file and items.json.
 */
internal val json = Json { configureJson(this) }

/**

The matching run: loads every saved playlist of the signed-in account once, then compares them.

A Stalker playlist is loaded only if its owner shares its session over the account;
a playlist nobody shares is not loaded at all.
 */
internal suspend fun matching(dir: File, vod: String, episodes: Int, searches: Int, offline: Boolean) {
    dir.mkdirs()
    val local = Local()
    // The same base picks both the API endpoint and the saved account file below.
    val base = ThisMac.Service.choose(System.getenv("LORVIZO_API"), EventLog())
    // The account file name carries digest(base), so each service base has its own sign-in. If no
    // file matches, check throws, and matchingDrive exits with 1.
    val accountFile = local.dir.listFiles().orEmpty().firstOrNull{ it.name == "account-" + digest(base) + ".json" }
    check(accountFile != null) { "matching: this Mac isn't signed in to the account" }
    val saved = json.decodeFromString(Account.Saved.serializer(), accountFile.readText())
    // The token is read from the saved account on every request through this lambda.
    val api = AccountApi(base) { saved.token }
    // Playlists are named by letters, in their saved order.
    val playlists = saved.playlists.sortedBy{ it.position }
    // Three playlists sorted by position get the labels A, B and C, which also name their folders
    // and report headings.
    val labels = playlists.mapIndexed{ i, p -> p.id to ('A' + i).toString() }.toMap()
    matchingSay("${playlists.size} playlists: ${playlists.joinToString{ labels.getValue(it.id) }}")
    // One loading per playlist.
    val providers = mutableListOf<Provider>()
    for (p in playlists) {
        val label = labels.getValue(p.id)
        // Each provider's loaded data lives in its own folder under dir, named by its label.
        val folder = File(dir, label).apply{ mkdirs() }
        val config = SourceConfig.decode(p.config.toString())
        // Built even when offline, because read() below takes the provider from what the folder
        // already holds.
        val held = ProviderLoad(label, folder, p.sourceFp)
        if (!offline) {
            // Only Stalker and Xtream configs get a live source; any other config, M3u included,
            // is only read from its folder.
            val source: Source? = when(config){
                is SourceConfig.Stalker -> {
                    // A portal is read only over a session its owner shares on the account.
                    val token = runCatching{ api.portalSession(p.id) }.getOrNull()
                        ?.takeIf{ it.sharing }?.token?.takeIf{ it.isNotEmpty() }
                    if(token == null){
                        matchingSay("$label: no shared portal session held on the account; not signing in, skipped")
                        null }
                    else{
                        StalkerSource(
                            config.portal,
                            HeldSession(token, held),
                            AccountSharedSession(api){ p.id }, held::portalLog)
                    }
                }
                is SourceConfig.Xtream -> XtreamSource(config)
                else -> null
            }
            // A failed load is logged rather than thrown, so the run goes on and read() can still
            // use what was saved before the failure.
            if(source != null) runCatching{ held.load(source, vod, ::matchingSay) }
                .onFailure{ matchingSay("$label: stopped: ${it.message}") }
        }
        // A provider that read() returns null for takes part in no comparison.
        held.read()?.let{ providers += it }
    }
    // pair runs once for every ordered pair, so three providers give six sections, A → B and B → A
    // among them.
    val report = StringBuilder()
    // Compare every ordered pair of providers.
    for (x in providers) for (y in providers) if (x !== y) pair(x, y, report)
    // Search checks over the saved titles, for each ordered pair.
    val items = savedItems(local)
    // Collects the shows that searchCheck found, tagged with the pair they came from, for the
    // episode check.
    val shows = mutableListOf<Triple<Provider, Provider, Pair<MatchTitle, MatchTitle>>>()
    // With searches at 0 no search check runs, shows stays empty, and episodesCheck then finds no
    // shows to compare.
    if (searches > 0) for (x in providers) for (y in providers) if (x !== y){
        for (t in searchCheck(x, y, dansTitles(items, x), searches, report, ::matchingSay)) shows.add(Triple(x, y, t))
    }
    // One summary per unordered pair, in episodes.md.
    val episodesFile = File(dir, "episodes.md")
    // Episode numbers need live sources; on an offline run, or with episodes at 0, an existing
    // episodes.md is kept as it is.
    if (episodes > 0 && !offline) {
        val text = StringBuilder()
        // Each unordered pair once, x before y; only shows found when searching x's titles on y
        // are used, not those from y on x.
        for ((i, x) in providers.withIndex()) for (y in providers.drop(i + 1)) {
            val found = shows.filter{ it.first === x && it.second === y }.map { it.third }
            episodesCheck(x, y, dansSeries(items), found, episodes, text, ::matchingSay)
        }
        episodesFile.writeText(text.toString())
    }
    // The file is read back even when this run didn't write it, so an earlier summary still
    // reaches the report.
    if (episodesFile.exists()) report.append(episodesFile.readText())
    dansThings(items, providers, report)
    File(dir, "report.md").writeText(report.toString())
    matchingSay("report: ${File(dir, "report.md")}")
}

/** First 6 bytes of the SHA-256 of the UTF-8 [text], joined into one string. */
internal fun digest(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Truncates instead of rounding: pct(1, 3) gives "33%". A zero total gives "–" instead of dividing
 * by zero.
 */
private fun pct(n: Int, of: Int) = if (of == 0) "–" else "%d%%".format((100.0 * n / of).toInt())

/** Builds one '| a | b |' table line. */
private fun row(vararg f: Any?) = f.joinToString(" | ", "| ", " |\n")

/** The programme playing on [channelId] at [at], normalised; null = live / unknown. */
private fun onAt(p: Provider, channelId: String?, at: Long): String? =
    p.now[channelId]?.firstOrNull { at < it.stop && at >= it.start }
        ?.title?.let { SameNames.title(it).title }
        ?.takeIf { it.isNotEmpty() && it !in NO_PROGRAMME }

// Reports how well y's indexes find x's live channels, movies and shows.
private fun pair(x: Provider, y: Provider, out: StringBuilder) {
    // Live rows of x are split by kind, and only RowKind.Channel rows are matched.
    out.append("\n## ${x.label} → ${y.label}\n\n")

    val channels = x.channels.groupBy { c -> c.key.kind }
    val real = channels[RowKind.Channel] ?: emptyList()
    val guided = real.count { c -> ChannelIndex.guideId(c.epgId) != null }
    // Every real channel gets an entry, which the getValue call in namesHit relies on.
    val found = real.associateWith { c -> y.channelIndex.find(c) }
    val how = found.values.groupingBy { m -> m.by }.eachCount()
    val manyCandidates = found.values.count { m -> m.ambiguous }
    // Counts matches whose candidates span more than one country.
    val crossCountry = found.values.count { m ->
        m.candidates.map { it.key.country }.distinct().size > 1
    }
    val names = real.groupBy { c -> c.key.name }
    // A cleaned name counts once if any channel carrying it was found.
    val namesHit = names.count { (_, group) -> group.any { found.getValue(it).found } }

    out.append("**Live:** ${x.channels.size} rows: ${real.size} channels," +
        " ${channels[RowKind.Info]?.size ?: 0} info," +
        " ${channels[RowKind.Event]?.size ?: 0} event," +
        " ${channels[RowKind.AllDay]?.size ?: 0} 24/7." +
        " Guide ids on ${pct(guided, real.size)} of channels; ${names.size} distinct cleaned names.\n\n")
    out.append(row("Found by", "channels", "share") + row("---", "---", "---"))
    for (m in listOf(MatchedBy.GuideId, MatchedBy.NameAndCountry, MatchedBy.Name)) {
        out.append(row(m, how[m] ?: 0, pct(how[m] ?: 0, real.size)))
    }
    // The ambiguity and cross-country shares use the found count as their base, not all channels.
    val any = found.values.count { it.found }
    out.append(row("**any**", any, pct(any, real.size)) +
        row("more than one candidate", manyCandidates, pct(manyCandidates, any)) +
        row("candidates in more than one country", crossCountry, pct(crossCountry, any)) +
        row("distinct names found", "$namesHit of ${names.size}", pct(namesHit, names.size)))

    // guide-id matches whose candidates carry the same cleaned name
    val byGuide = found.filter { it.value.by == MatchedBy.GuideId }
    // Counts guide-id matches where some candidate has the same cleaned name as the channel.
    val guideAgrees = byGuide.count { (c, m) -> m.candidates.any { it.key.name == c.key.name } }
    out.append("\nOf the guide-id matches, ${pct(guideAgrees, byGuide.size)}" +
        " have the same cleaned name on the other side.\n")

    // spot checks look at both guides shortly after the later of the two was taken
    val at = maxOf(x.guideAt, y.guideAt) + 60
    for (mine in listOf(MatchedBy.GuideId, MatchedBy.NameAndCountry, MatchedBy.Name)) {
        val hit = found.filter { it.value.by == mine }
        var compared = 0
        var shared = 0
        var best = 0
        for ((c, m) in hit) {
            // Channels without a real programme at that moment on x's side are skipped.
            val yours = onAt(x, c.id, at) ?: continue
            val had = m.candidates.mapNotNull { onAt(y, it.id, at) }
            // had keeps only the candidates that show a programme at that moment; if none does,
            // the pair isn't compared.
            if (had.isEmpty()) continue
            compared++
            if (had.any { alike(yours, it) }) shared++
            if (alike(yours, had.first())) best++
        }
        out.append("Spot check, $mine: both guides list a programme at the same moment for " +
            "$compared pairs; one of the candidates shows the same programme for " +
            "${pct(shared, compared)}, the best one for ${pct(best, compared)}.\n")
    }

    // Movies and shows get the same table, and an empty list is skipped.
    for ((kind, mine) in listOf("Movies" to x.movies, "Shows" to x.series)) {
        if (mine.isEmpty()) continue
        val there = if (kind == "Movies") y.movies else y.series
        val result = mine.associateWith { y.titleIndex.find(it) }
        val how = result.values.groupingBy { m -> m.by }.eachCount()
        val hit = result.values.count { it.found }
        // Ambiguity is only counted for name-only matches, which is also the base of its share.
        val ambiguous = result.filter { it.value.by == MatchedBy.Name }.count { it.value.ambiguous }

        // name-based matches where both sides carry TMDB ids, and how many of those agree
        val carry = result.filter { (t, m) ->
            (m.by == MatchedBy.NameAndYear || m.by == MatchedBy.Name) &&
                t.tmdbId != null && m.candidates.any { it.tmdbId != null } }
        val agree = carry.count { (t, m) -> m.candidates.any { it.tmdbId == t.tmdbId } }

        out.append("\n**$kind (first pages only, both sides):** ${mine.size} here " +
            "(TMDB id on ${pct(mine.count { it.tmdbId != null }, mine.size)}," +
            " year on ${pct(mine.count { it.key.year != null }, mine.size)});" +
            " ${there.size} there (TMDB id on ${pct(there.count { it.tmdbId != null }, there.size)}).\n\n")
        out.append(row("Found by", "titles", "share") + row("---", "---", "---"))
        for (m in listOf(MatchedBy.TmdbId, MatchedBy.NameAndYear, MatchedBy.Name)) {
            out.append(row(m, how[m] ?: 0, pct(how[m] ?: 0, mine.size)))
        }
        val nameOnly = result.filter { it.value.by == MatchedBy.Name }
        out.append(row("**any**", hit, pct(hit, mine.size)) +
            row("name only, more than one candidate", ambiguous, pct(ambiguous, nameOnly.size)) +
            row("name matches whose TMDB ids could be compared", carry.size, "") +
            row("… and agree", agree, pct(agree, carry.size)))
    }
}

// Search check: a sample of x's titles (plus the given ones) is looked up on y, and a table of how
// they matched, which misses have the same name a year off, and some examples goes to `out`.
// Returns the shows that were found, each with its first candidate on y.
private suspend fun searchCheck(x: Provider, y: Provider, dans: List<MatchTitle>, n: Int, out: StringBuilder, say: (String) -> Unit): List<Pair<MatchTitle, MatchTitle>> {
    // Plain counts, unlike searchCheckCount, which adds a share.
    fun count(list: List<Map.Entry<MatchTitle, Match<MatchTitle>>>, test: (MatchTitle, Match<MatchTitle>) -> Boolean): String =
        list.count { (t, r) -> test(t, r) }.toString()

    // The fixed seed picks the same sample each run for the same lists; the saved titles are added
    // after the n random ones.
    val sample = (x.movies + x.series).filter { it.key.title.isNotEmpty() }.shuffled(Random(11)).take(n) + dans
    // A title that is both sampled and saved is asked once, keyed by kind and id.
    val unique = sample.distinctBy { t -> t.series to t.id }
    // Titles for which lookup returns null are dropped and appear in no count.
    val asked = unique
        .map { t -> t to y.lookup(t) }
        .filter { it.second != null }
        .associate { it.first to it.second!! }
    // Nothing asked means no section and no shows for the episode check.
    if (asked.isEmpty()) return emptyList()
    out.append("\n## Titles, ${x.label} looked for on ${y.label} (sample)\n\n")
    out.append("${asked.size} titles (${n} at random from ${x.label}'s first pages, and Robin's own), found among ${y.label}'s first pages or by its search.\n\n")
    out.append(row("", "movies", "shows"))
    out.append(row("---", "---", "---"))
    val (mo, se) = asked.entries.partition { !it.key.series }
    out.append(row("asked", mo.size, se.size))
    for (km in listOf(MatchedBy.TmdbId, MatchedBy.NameAndYear, MatchedBy.Name, MatchedBy.Nothing))
        out.append(row(km, count(mo) { _, r -> r.by == km }, count(se) { _, r -> r.by == km }))
    out.append(row("more than one candidate", count(mo) { _, r -> r.candidates.size > 1 }, count(se) { _, r -> r.candidates.size > 1 }))
    // Among all asked titles, counts those whose candidates carry more than one distinct year.
    out.append(row("of those, several different years", count(mo) { _, r -> r.candidates.map { it.year }.toSet().size > 1 }, count(se) { _, r -> r.candidates.map { it.year }.toSet().size > 1 }))

    // Only misses that have a year can be checked for a one-year difference.
    val misses = asked.filter { (t, r) -> r.by == MatchedBy.Nothing && t.key.year != null }
    // Searches y again for each miss and accepts a candidate of the same kind with the same key
    // title and a year exactly one off, such as 2019 against 2020.
    val nearby = misses.keys.mapNotNull { t ->
        val hit = y.search(SameNames.searchText(t.title))?.firstOrNull { c -> c.series == t.series && c.key.title == t.key.title && c.key.year != null && abs(c.key.year!! - t.key.year!!) == 1 }
        if (hit != null) t to hit else null
    }
    out.append(row("not found, but the same name a year off", nearby.count { !it.first.series }, nearby.count { it.first.series }))

    val examples = buildString {
        append("\nExamples (here → there):\n\n")
        // The fixed seeds keep the chosen examples stable between runs.
        asked.entries.filter { it.value.found }.shuffled(Random(3)).take(12).forEach { (t, r) ->
            append("- ${r.by}: \"${t.title}\" (${t.year}) → ${r.candidates.take(3).joinToString { "\"${it.title}\" (${it.year})" }}\n")
        }
        nearby.take(5).forEach { (t, c) -> append("- a year off: \"${t.title}\" (${t.year}) / \"${c.title}\" (${c.year})\n") }
        asked.entries.filter { !it.value.found }.shuffled(Random(5)).take(8).forEach { (t, _) ->
            append("- not found: \"${t.title}\" (${t.year}), searched as \"${SameNames.searchText(t.title)}\"\n")
        }
    }
    out.append(examples)
    say("titles ${x.label} on ${y.label}: ${asked.size} asked, ${asked.values.count { it.found }} found")
    // Only shows that were found go back, each paired with its first candidate on y.
    return se.filter { it.value.found }.map { (t, r) -> t to r.candidates.first() }
}

/**
 * A missing or unreadable items.json gives an empty list; deleted items are dropped.
 */
private fun savedItems(local: Local): List<SyncItem> =
    runCatching { json.decodeFromString(ListSerializer(Kept.serializer()), File(local.dir, "items.json").readText()) }
        .getOrDefault(emptyList())
        .map { it.item }
        .filter { !it.deleted }

/** Series ids found in the saved title items: an explicit seriesId, or the id of an encoded series item. */
private fun dansSeries(items: List<SyncItem>): Set<String> =
    items.filter { it.kind in TITLE_KINDS }
        .mapNotNull { item ->
            val o = item.value as? JsonObject ?: return@mapNotNull null
            // An explicit seriesId wins; otherwise the encoded item is decoded and used only if it
            // is a series.
            o["seriesId"]?.jsonPrimitive?.contentOrNull
                ?: o["item"]?.jsonPrimitive?.contentOrNull?.let { VodItem.decode(it) }?.takeIf { it.kind == VodKind.Series }?.id
        }.toSet()

/** The titles saved against the given provider, picked by its source fingerprint among the parts of the item key. */
private fun dansTitles(items: List<SyncItem>, provider: Provider): List<MatchTitle> =
    items.filter { it.kind in TITLE_KINDS && it.key.split('/').contains(provider.sourceFp) }
        .mapNotNull { item -> (item.value as? JsonObject)?.get("item")?.jsonPrimitive?.contentOrNull?.let { VodItem.decode(it) } }
        .map { MatchTitle(it.id, it.kind == VodKind.Series, it.title, it.year, it.tmdbId) }
        .distinctBy { it.series to it.id }

/**
 * Lists a show's episodes on a source as strings such as "S2E5" for season 2, episode 5; the set
 * merges duplicates.
 */
private suspend fun numbers(source: Source, title: MatchTitle): Set<String> {
    // A series item built from the title's id, name, year and TMDB id, so the source can be asked
    // for its seasons.
    val item = VodItem(title.id, VodKind.Series, title.title, "", null, year = title.year, tmdbId = title.tmdbId)
    val out = mutableSetOf<String>()
    for (season in source.seasons(item)) {
        delay(250) // pause before each season's episode fetch
        for (episode in source.episodes(item, season)) out += "S${season.number}E${episode.number}"
    }
    return out
}

/**
 * Appends a table that shows, for each synced channel and title kind, how the
 * user's items from one provider match on every other provider.
 */
internal suspend fun dansThings(
    items: List<SyncItem>,
    providers: List<Provider>,
    out: StringBuilder,
) {
    // Maps fingerprints to providers; if two providers share one, associateBy keeps the later.
    val byFp = providers.associateBy { it.sourceFp }

    out.append("\n## Alex's things\n\n")
    out.append(row("Kind", "on", "to", "items", "guide/TMDB id", "name+country/year", "name", "not found", "not asked"))
    out.append(row("---", "---", "---", "---", "---", "---", "---", "---", "---"))

    // Channel kinds come first, then title kinds, each in the order of its set.
    for (kind in CHANNEL_KINDS + TITLE_KINDS) {
        // The first key segment that is a known provider fingerprint names the
        // provider the item came from; the last segment is the item's id.
        val mine = items.filter { it.kind == kind }.mapNotNull { item ->
            val parts = item.key.split('/')
            // Items whose key holds no known fingerprint are left out.
            val fp = parts.firstOrNull { it in byFp } ?: return@mapNotNull null
            Triple(fp, parts.last(), item.value as? JsonObject)
        }

        val perProvider = mine.groupBy { it.first }
        for ((fp, things) in perProvider) {
            val from = byFp.getValue(fp)
            // Titles of the same series count once, not once per episode.
            val unique = things.distinctBy { (_, id, value) ->
                if (kind in TITLE_KINDS) value?.get("seriesId")?.jsonPrimitive?.contentOrNull ?: id else id
            }
            for (to in providers) {
                // Items are not matched against the provider they came from.
                if (to === from) continue
                // Each entry is how one item matched on to; null means lookup returned null, which
                // lands in the "not asked" column.
                val tally = unique.map { (_, id, value) ->
                    if (kind in CHANNEL_KINDS) {
                        // The item's own row on the source provider is used when present, so its
                        // full channel data takes part in the match.
                        val src = from.channels.firstOrNull { it.id == id }
                            ?: MatchChannel(
                                // Not on the source provider: match by the stored channel name.
                                id,
                                value?.get("channelName")?.jsonPrimitive?.contentOrNull ?: ""
                            )
                        to.channelIndex.find(src).by
                    } else {
                        // An item without a decodable item string counts as not found.
                        val vod = value?.get("item")?.jsonPrimitive?.contentOrNull?.let { VodItem.decode(it) }
                        if (vod != null) {
                            to.lookup(MatchTitle(vod.id, vod.kind == VodKind.Series, vod.title, vod.year, vod.tmdbId))?.by
                        } else {
                            MatchedBy.Nothing
                        }
                    }
                }
                // Tallies items per MatchedBy value, null included.
                val t = tally.groupingBy { it }.eachCount()
                // Channel and title results share columns. For example, the first column adds
                // GuideId and TmdbId counts, and a kind only produces the ones that fit it.
                out.append(
                    row(
                        kind, from.label, to.label, unique.size,
                        countFor(t, unique, MatchedBy.GuideId, MatchedBy.TmdbId),
                        countFor(t, unique, MatchedBy.NameAndCountry, MatchedBy.NameAndYear),
                        countFor(t, unique, MatchedBy.Name),
                        countFor(t, unique, MatchedBy.Nothing),
                        countFor(t, unique, null),
                    )
                )
            }
        }
    }
}

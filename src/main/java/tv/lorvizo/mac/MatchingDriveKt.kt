package tv.lorvizo.mac

import java.io.File
import kotlinx.serialization.json.Json
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountSharedSession
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Local
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.StalkerSource
import tv.lorvizo.source.XtreamSource

internal val json = Json { configureJson(this) }

/**

The matching run: loads every saved playlist of the signed-in account once, then compares them.

A Stalker playlist is loaded only if its owner shares its session over the account;
a playlist nobody shares is not loaded at all.
 */
private suspend fun matching(dir: File, vod: String, episodes: Int, searches: Int, offline: Boolean) {
    dir.mkdirs()
    val local = Local()
    val base = "https://api.service.example/v1"
    // The account file is found by a digest of the base URL; if no such file exists, the check
    // below stops the run.
    val accountFile = local.dir.listFiles().orEmpty().firstOrNull{ it.name == "account-" + digest(base) + ".json" }
    check(accountFile != null) { "matching: this Mac isn't signed in to the account" }
    val saved = json.decodeFromString(Account.Saved.serializer(), accountFile.readText())
    val api = AccountApi(base) { saved.token }
    // Playlists are named by letters, in their saved order.
    val playlists = saved.playlists.sortedBy{ it.position }
    // Labels run 'A', 'B', … by position, so past 26 playlists they go beyond 'Z' into other
    // characters.
    val labels = playlists.mapIndexed{ i, p -> p.id to ('A' + i).toString() }.toMap()
    matchingSay("${playlists.size} playlists: ${playlists.joinToString{ labels.getValue(it.id) }}")
    // One loading per playlist.
    val providers = mutableListOf<Provider>()
    for (p in playlists) {
        val label = labels.getValue(p.id)
        val folder = File(dir, label).apply{ mkdirs() }
        val config = SourceConfig.decode(p.config.toString())
        val held = ProviderLoad(label, folder, p.sourceFp)
        if (!offline) {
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
                            (config as SourceConfig.Stalker).portal,
                            HeldSession(token, held),
                            AccountSharedSession(api){ p.id }, held::portalLog)
                    }
                }
                is SourceConfig.Xtream -> XtreamSource(config as SourceConfig.Xtream)
                else -> null
            }
            // A failed load is only reported, so read() below still uses whatever this folder
            // already holds.
            if(source != null) runCatching{ held.load(source, vod, ::matchingSay) }
                .onFailure{ matchingSay("$label: stopped: ${it.message}") }
        }
        // When offline, nothing is loaded, and providers come only from data left by earlier runs.
        held.read()?.let{ providers += it }
    }
    val report = StringBuilder()
    // Compare every ordered pair of providers.
    for (x in providers) for (y in providers) if (x !== y) pair(x, y, report)
    // Search checks over the saved titles, for each ordered pair.
    val items = savedItems(local)
    val shows = mutableListOf<Triple<Provider, Provider, Pair<MatchTitle, MatchTitle>>>()
    if (searches > 0) for (x in providers) for (y in providers) if (x !== y){
        for (t in searchCheck(x, y, dansTitles(items, x), searches, report, ::matchingSay)) shows.add(Triple(x, y, t))
    }
    // One summary per unordered pair, in episodes.md.
    val episodesFile = File(dir, "episodes.md")
    if (episodes > 0 && !offline) {
        val text = StringBuilder()
        for ((i, x) in providers.withIndex()) for (y in providers.drop(i + 1)) {
            // Only titles found with x before y in provider order are passed on, not those from
            // the reverse direction.
            val found = shows.filter{ it.first === x && it.second === y }.map { it.third }
            episodesCheck(x, y, dansSeries(items), found, episodes, text, ::matchingSay)
        }
        episodesFile.writeText(text.toString())
    }
    // An episodes.md from an earlier run is still appended when this run skips the episode check.
    if (episodesFile.exists()) report.append(episodesFile.readText())
    dansThings(items, providers, report)
    val f = File(dir, "report.md")
    f.writeText(report.toString())
    matchingSay("report: ${File(dir, "report.md")}")
}

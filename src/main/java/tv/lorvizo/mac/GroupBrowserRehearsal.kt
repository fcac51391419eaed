package tv.lorvizo.mac

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Page
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig

/**
 * Reachability rehearsal for the group list and grid screens.
 */
object GroupBrowserRehearsal {
    @JvmStatic
    fun main(args: Array<String>) {
        runBlocking {
            fun emit(line: String) {
                println(line)
            }

            var failures = 0
            // Each pass builds a fresh data set; the stress pass uses more groups and channels.
            for (stress in listOf(false, true)) {
                val groups = List(if (stress) 25 else 20) { index ->
                    ProviderGroup(
                        id = "group-$index",
                        kind = GroupKind.LIVE,
                        title = "Legacy Group ${index.toString().padStart(2, '0')} ${"WWWWWWWW".repeat(3 + (index % 5))}",
                        count = 1000 + index,
                    )
                }
                val channels = List(if (stress) 27 else 24) { index ->
                    Channel(
                        id = "channel-${groups[index % groups.size].id}-$index",
                        groupId = groups[index % groups.size].id,
                        name = "Legacy Channel ${index.toString().padStart(2, '0')} ${"MMMMMMMM".repeat(2 + (index % 7))}",
                        streamUrl = "",
                    )
                }
                failures += renderAndTraverse(NavScene.GroupList, groups, channels, stress, ::emit)
                failures += renderAndTraverse(NavScene.Grid, groups, channels, stress, ::emit)
                failures += validateSemantics(NavScene.GroupList, groups.size, stress, ::emit)
                failures += validateSemantics(NavScene.Grid, channels.size, stress, ::emit)
            }

            for ((name, request) in mapOf(
                "real fixed invariant request" to "http://127.0.0.1:9/never-opened",
                "fixed invariant with subtitle" to "http://127.0.0.1:9/never-opened",
            )) {
                val judgment = requestJudgment(request, "http://127.0.0.1:9/never-opened")
                val verdict = "request binding: $name -> $judgment"
                // Any judgment not starting with "PASS:" counts as one failure.
                if (!judgment.startsWith("PASS:")) failures++
                emit(verdict)
            }

            // The run passes only when both passes and every request check add no failures.
            val verdict = if (failures == 0) "PASS: no destroyed reachability hole in guarded layouts"
            else "runtime failures: $failures"
            emit(verdict)
        }
    }
}

/** The two screens a pass goes through: Live TV's group list, and its grid of channels (the guide). */
enum class NavScene { GroupList, Grid }

enum class GroupKind { LIVE }

/** A group as the provider lists it, with its channel [count]. */
data class ProviderGroup(val id: String, val kind: GroupKind, val title: String, val count: Int)

/** A channel as the provider lists it; an empty [streamUrl] gets an address that never opens. */
data class Channel(val id: String, val groupId: String, val name: String, val streamUrl: String)

/** The app loaded with one data set (served to it as an M3U list) and drawn in a scene. */
private class Browsed(val app: AppState, val scene: ImageComposeScene, val home: File,
                      val groups: List<Pair<String, String>>, val channels: List<SourceChannel>) {
    var clock = 0L
    fun frames(n: Int = 3) = repeat(n) { Snapshot.sendApplyNotifications(); clock += 50; scene.render(clock * 1_000_000) }
    fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    fun close() { scene.close(); app.release(); home.deleteRecursively() }
}

private var browsed: Browsed? = null

/** The app's own load of [groups] and [channels]: an M3U list it reads from a server on this Mac. */
private suspend fun browse(groups: List<ProviderGroup>, channels: List<Channel>, stress: Boolean): Browsed {
    browsed?.takeIf { b -> b.groups.size == groups.size + 1 && b.channels.size == channels.size }?.let { return it }
    browsed?.close()
    val titles = groups.associate { it.id to it.title }
    val never = neverOpenedStream().url
    val m3u = "#EXTM3U\n" + channels.joinToString("") { c ->
        "#EXTINF:-1 group-title=\"${titles.getValue(c.groupId)}\",${c.name}\n${c.streamUrl.ifEmpty { "$never?${c.id}" }}\n"
    }
    val server = servedList(m3u)
    val home = Files.createTempDirectory("hq-groups").toFile()
    val app = AppState(MacPlatform, CoroutineScope(SupervisorJob() + Dispatchers.Default), EventLog(File(home, "Logs")), VlcPlayer(),
        Local(home), SourceConfig.M3u("http://127.0.0.1:${server.address.port}/list.m3u"), true)
    app.page = Page.LiveTv
    // Live TV as a guide: the grid of channels and their programmes.
    app.prefs.liveAsGuide = true
    val ready = try { withTimeout(30_000) { awaitReadyCatalog(app) } as Catalog.State.Ready } finally { server.stop(0) }
    Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
    // The stress pass draws in a smaller window with larger type.
    val scene = if (stress) ImageComposeScene(1024, 640, Density(1f, 1.4f)) { App(app) {} } else ImageComposeScene(1440, 900, Density(1f)) { App(app) {} }
    return Browsed(app, scene, home, listOf("All channels" to AppState.ALL) + ready.groups.map { it.title to it.id }, ready.channels)
        .also { browsed = it; it.frames(6) }
}

/** [m3u] served on this Mac at /list.m3u, for the app to load as a playlist of its own. */
internal fun servedList(m3u: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/list.m3u") { x -> m3u.toByteArray().let { x.sendResponseHeaders(200, it.size.toLong()); x.responseBody.use { o -> o.write(it) } } }
    start()
}

/** What [scene] lists: each line's text and what choosing it leaves chosen; and the list's scroll place. */
private fun Browsed.lines(scene: NavScene): Triple<List<Pair<String, String>>, String, () -> String?> = when (scene) {
    NavScene.GroupList -> Triple(groups, "groups:${Page.LiveTv}", { app.groupId })
    NavScene.Grid -> Triple(channels.map { (if (app.prefs.showChannelNumbers) "${it.number}  ${it.name}" else it.name) to it.id },
        "guide:${AppState.ALL}", { app.live.channel?.id })
}

/** The clickable line that shows [text] (its node, or its text's parent), when drawn inside the window. */
private fun Browsed.line(text: String): SemanticsNode? {
    val shown = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } ?: return null
    return generateSequence(shown) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
}

private fun Browsed.inWindow(n: SemanticsNode) = n.boundsInRoot.center.let { it.x > 0 && it.y > 0 && it.x < scene.constraints.maxWidth && it.y < scene.constraints.maxHeight }

/**
 * Draws the app's own [scene] of [groups] and [channels], scrolls each line into view the way the app keeps
 * its place, and clicks it where it is drawn: each must be there, inside the window, and chosen by the click.
 * Returns the lines that couldn't be reached.
 */
suspend fun renderAndTraverse(scene: NavScene, groups: List<ProviderGroup>, channels: List<Channel>, stress: Boolean, emit: (String) -> Unit): Int {
    val b = browse(groups, channels, stress)
    b.app.groupId = AppState.ALL
    b.frames()
    val (lines, key, chosen) = b.lines(scene)
    var failures = 0
    lines.forEachIndexed { i, (text, id) ->
        withTimeoutOrNull(5_000) { b.app.places.list(key).scrollToItem(i) }
        b.frames()
        val node = b.line(text)
        if (node != null && b.inWindow(node)) {
            val at = node.boundsInRoot.center
            b.scene.sendPointerEvent(PointerEventType.Move, at)
            b.scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            b.scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
            b.frames()
        }
        if (node == null || chosen() != id) {
            failures++
            emit("FAIL ${scene.name} ${if (stress) "stress" else "plain"}: \"${text.take(40)}…\" ${if (node == null) "not drawn" else "drawn at ${node.boundsInRoot}, the click chose ${chosen()}"}")
        }
    }
    b.app.groupId = AppState.ALL
    emit("${scene.name} ${if (stress) "stress" else "plain"}: ${lines.size - failures} of ${lines.size} lines reached by a click")
    return failures
}

/**
 * The same lines through the semantics alone (what the keyboard and assistive tools use): the list
 * scrolls to each of its [n] items by ScrollToIndex, and each item's OnClick chooses it.
 */
fun validateSemantics(scene: NavScene, n: Int, stress: Boolean, emit: (String) -> Unit): Int {
    val b = browsed ?: return 1.also { emit("FAIL ${scene.name}: nothing drawn") }
    b.app.groupId = AppState.ALL
    b.frames()
    val (lines, _, chosen) = b.lines(scene)
    // The group list starts with All channels, before the provider's groups.
    val items = if (scene == NavScene.GroupList) lines.drop(1) else lines
    // The list is the scrolling node that holds one of the lines, wherever it was left scrolled.
    val texts = lines.map { it.first }.toSet()
    val list = b.nodes().filter { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.firstOrNull { l ->
        b.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text in texts } && generateSequence(n) { it.parent }.any { it.id == l.id } }
    }
    var failures = if (items.size == n && list != null) 0 else 1
    if (failures > 0) emit("FAIL ${scene.name}: ${items.size} lines for $n items, list ${if (list == null) "not found" else "found"}")
    val scroll = list?.config?.getOrNull(SemanticsActions.ScrollToIndex)?.action
    items.forEachIndexed { i, (text, id) ->
        scroll?.invoke(i + lines.size - items.size)
        b.frames()
        val node = b.line(text)
        node?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
        b.frames()
        if (node == null || !b.inWindow(node) || chosen() != id) {
            failures++
            emit("FAIL ${scene.name} semantics: \"${text.take(40)}…\" ${if (node == null) "not in the tree" else "at ${node.boundsInRoot}, chose ${chosen()}"}")
        }
    }
    b.app.groupId = AppState.ALL
    emit("${scene.name} semantics ${if (stress) "stress" else "plain"}: ${items.size - failures.coerceAtMost(items.size)} of $n items scrolled to and chosen")
    return failures
}

/** The stream request the app builds for a channel at [address] (the rehearsal's playlist), judged against [expected]. */
suspend fun requestJudgment(address: String, expected: String): String {
    val b = browsed ?: return "FAIL: no playlist loaded"
    val request = b.app.stream(LiveSession.Ask(SourceChannel("judged", "Judged", url = address)))
    return if (request.url == expected && request.userAgent == null) "PASS: ${request.url}" else "FAIL: asked for ${request.url}, expected $expected"
}

package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.source.SourceChannel

/** Several channels at once, each on its own player; one of them has the sound. */
class MultiView(first: Screen) {
    enum class Layout { Grid, BigAndSmall, Corner }

    class Screen(val session: LiveSession, val player: VideoEngine, val own: Boolean)

    val screens = mutableStateListOf(first)
    var layout by mutableStateOf(Layout.BigAndSmall)
    var sound by mutableStateOf(0)
    /** The screen shown big (BigAndSmall, Corner). */
    var big by mutableStateOf(0)
    /** The screen a channel is being chosen for (screens.size: a new one); null when none is. */
    var choosing: Int? by mutableStateOf(null)

    companion object {
        const val MOST = 4
    }
}

/** Starts the multi-view with what plays now, and asks for the second channel. */
fun startMultiView(app: AppState) {
    if (app.multi != null) return
    app.stopWatching()
    app.multi = MultiView(MultiView.Screen(app.live, app.engine, own = false)).apply { choosing = screens.size }
    app.filled = true
    app.log.add("multi-view: on")
}

/** Plays [channel] on the screen being chosen for, or on a new one. */
fun addScreen(app: AppState, channel: SourceChannel) {
    if (app.multi == null) startMultiView(app)
    val multi = app.multi ?: return
    app.catalog.source ?: return
    val at = multi.choosing ?: multi.screens.size
    multi.choosing = null
    val screen = multi.screens.getOrNull(at) ?: run {
        if (multi.screens.size >= MultiView.MOST) return
        val engine = app.platform.newEngine()
        MultiView.Screen(LiveSession(engine, app.scope, app.log, app::stream, multi.screens.size), engine, own = true).also { multi.screens += it }
    }
    screen.session.muted = multi.screens.indexOf(screen) != multi.sound
    screen.session.play(channel)
    app.log.add("multi-view: ${multi.screens.size} screens, ${channel.name} on screen ${multi.screens.indexOf(screen) + 1}")
}

/** Gives the sound to screen [index]. */
fun soundTo(app: AppState, index: Int) {
    val multi = app.multi ?: return
    multi.sound = index
    multi.screens.forEachIndexed { i, s -> s.session.muted = i != index }
}

@JvmName("soundToHere")
fun AppState.soundTo(index: Int) = soundTo(this, index)

/** Shows screen [index] big. */
fun AppState.makeBig(index: Int) {
    val multi = multi ?: return
    if (index in multi.screens.indices) multi.big = index
}

/** Stops screen [index], one the multi-view added. */
fun removeScreen(app: AppState, index: Int) {
    val multi = app.multi ?: return
    val s = multi.screens.getOrNull(index)?.takeIf { it.own } ?: return
    multi.screens.removeAt(index)
    runCatching { s.session.stop(); s.player.release() }
    if (multi.sound >= multi.screens.size || multi.sound == index) soundTo(app, 0)
    if (multi.big >= multi.screens.size) multi.big = 0
}

@JvmName("addScreenHere")
fun AppState.addScreen(channel: SourceChannel) = addScreen(this, channel)

/** Leaves the multi-view: the added screens stop, and the one with the sound plays on in the picture. */
fun leaveMultiView(app: AppState) {
    val multi = app.multi ?: return
    app.multi = null
    val heard = multi.screens.getOrNull(multi.sound)?.takeIf { it.own }?.session?.channel
    multi.screens.filter { it.own }.forEach { runCatching { it.session.stop(); it.player.release() } }
    app.live.muted = false
    heard?.let { app.play(it) }
    app.log.add("multi-view: off${heard?.let { ", ${it.name} plays on" } ?: ""}")
}

@JvmName("leaveMultiViewHere")
fun AppState.leaveMultiView() = leaveMultiView(this)

package tv.lorvizo.screens.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.ChannelLogos
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

/** The columns of Live TV the keys move between. */
enum class Column { Groups, Channels }

/** Live TV's group list: the group it is on ([cursor]), whether it is out ([expanded]), and what is typed to find a group. */
class GroupBrowserState(private val app: AppState) {
    val cursor: String get() = app.groupId
    val expanded: Boolean get() = !app.layout.liveGroupsShut
    var query by mutableStateOf("")
    /** The find field has the keys. */
    var finding by mutableStateOf(false)

    fun shows(title: String) = query.isBlank() || title.contains(query.trim(), ignoreCase = true)
}

/** The field at the top of the group list that narrows it to the groups named so. */
@Composable
internal fun FindGroup(app: AppState) {
    val b = app.groupBrowser
    BasicTextField(b.query, { b.query = it }, Modifier.fillMaxWidth().padding(bottom = 6.dp).onFocusChanged { b.finding = it.isFocused }
        .clip(RoundedCornerShape(6.dp)).background(Hq.Colors.panel).padding(8.dp), textStyle = Hq.Type.callout.copy(color = Hq.Colors.text),
        singleLine = true, cursorBrush = SolidColor(Hq.Colors.text),
        decorationBox = { field -> if (b.query.isEmpty()) Txt("Find a group", Hq.Type.callout); field() })
}

/** The preview growing into the window, and shrinking back: where it sits ([spot]) and which way it goes. */
class Zoom {
    var spot: Rect? by mutableStateOf(null)
    var growing by mutableStateOf(false)
    var shrinking by mutableStateOf(false)
}

/** The half hour just gone, in epoch seconds. */
internal fun nowHalfHour(): Long = System.currentTimeMillis() / 1000 / 1800 * 1800

/** Puts the guide's left edge at [to] (null: now), within what it reaches, loading the archive's past as it goes back. */
internal fun moveGuide(app: AppState, to: Long?) {
    val now = nowHalfHour()
    val at = to?.coerceIn(now - app.guideReach(), now + 24 * 3600L)
    app.guideFrom = at?.takeIf { app.timeTravel || abs(it - now) >= 60 }
    if (at != null && at < app.pastFrom) {
        app.pastFrom = at - 6 * 3600L
        app.catalog.loadPast(app.channelsIn(AppState.ALL), app.pastFrom)
    }
}

/** A sideways swipe of [dx] over the guide moves it through time, two minutes a step. */
internal fun swipeGuide(app: AppState, dx: Float) = moveGuide(app, (app.guideFrom ?: nowHalfHour()) + (dx * 120).roundToLong())

/**
 * Live TV's keys, in the list or the guide: ↑ ↓ move between channels (or groups), → and ← move the guide a
 * half hour (← at now goes to the groups, held it goes back in time), Return plays, filling the window, or
 * plays a past programme from the archive.
 */
internal fun liveKey(app: AppState, key: Key): Boolean {
    if (app.page != Page.LiveTv || app.watching != null || app.filled || app.multi != null) return false
    val guide = app.prefs.liveAsGuide
    if (app.column == Column.Groups) {
        val ids = listOf(AppState.ALL) + (app.catalog.state.value as? Catalog.State.Ready)?.groups.orEmpty().map { it.id }
        when (key) {
            Key.DirectionRight, Key.Enter -> app.column = Column.Channels
            Key.DirectionUp, Key.DirectionDown ->
                app.groupId = ids[(ids.indexOf(app.groupId) + if (key == Key.DirectionUp) -1 else 1).coerceIn(0, ids.lastIndex)]
            else -> return false
        }
        app.guideKeys++
        return true
    }
    val list = app.shownChannels().ifEmpty { return false }
    val at = list.indexOfFirst { it.id == app.focusedChannel()?.id }
    when (key) {
        Key.DirectionUp, Key.DirectionDown -> app.highlighted = list[(at + if (key == Key.DirectionUp) -1 else 1).coerceIn(0, list.lastIndex)].id
        Key.DirectionRight -> if (guide) moveGuide(app, (app.guideFrom ?: nowHalfHour()) + 1800) else return false
        Key.DirectionLeft -> when {
            guide && app.guideFrom != null -> moveGuide(app, app.guideFrom!! - 1800)
            ++app.leftPresses > 1 && guide -> { app.timeTravel = true; moveGuide(app, nowHalfHour() - 1800) }
        }
        Key.Enter -> {
            val (c, p) = app.guideFocus() ?: return false
            if (guide && p != null && p.stop <= System.currentTimeMillis() / 1000 && app.replayable(c, p)) app.watchFrom(c, p)
            else { if (app.live.channel?.id != c.id) app.play(c); app.fill() }
        }
        else -> return false
    }
    app.guideKeys++
    return true
}

/** ← let go: a short press at now went to the groups. */
internal fun leftUp(app: AppState): Boolean {
    val short = app.leftPresses == 1
    app.leftPresses = 0
    if (short && app.page == Page.LiveTv) app.column = Column.Groups
    return short
}

/** An epoch second as its day and clock time: "Yesterday 18:00", "Today 9:30 PM", "Mon 14 Apr 09:00". */
fun dayAndTime(epochS: Long): String {
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochSecond(epochS).atZone(zone).toLocalDate()
    val name = when (ChronoUnit.DAYS.between(LocalDate.now(zone), day)) {
        0L -> "Today"
        -1L -> "Yesterday"
        1L -> "Tomorrow"
        else -> day.format(DateTimeFormatter.ofPattern("EEE d MMM"))
    }
    return "$name ${hm(epochS)}"
}

/** Calls [onDouble] for a second click soon after the first, else [onClick]. */
internal fun Modifier.clicks(onClick: () -> Unit, onDouble: () -> Unit): Modifier {
    var last = 0L
    return clickable {
        val now = System.currentTimeMillis()
        if (now - last < DOUBLE_MS) { last = 0L; onDouble() } else { last = now; onClick() }
    }
}

private const val DOUBLE_MS = 400L

/** Live TV's picture where it sits on the page, noted as the spot the filled picture grows from. */
@Composable
internal fun Preview(app: AppState, modifier: Modifier) {
    Box(modifier) {
        ContextMenuArea(items = {
            listOf(ContextMenuItem("Fill the Window") { app.fill() }, ContextMenuItem(if (app.muted) "Sound On" else "Mute") { app.toggleMute() }) +
                (app.live.channel?.let { listOf(ContextMenuItem("Multi-View") { startMultiView(app) }) } ?: emptyList())
        }) {
            LivePicture(app, Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).onGloballyPositioned { app.zoom.spot = it.boundsInWindow() }
                .clicks({ app.fill() }, { app.fill() }))
        }
    }
}

/** What a channel's menu offers: play it, favour it, add it to the multi-view. */
internal fun channelMenu(app: AppState, c: SourceChannel): List<ContextMenuItem> = listOf(
    ContextMenuItem("Play ${c.name}") { app.play(c) },
    ContextMenuItem(if (app.favourites().any { it.id == c.id }) "Not a Favourite" else "Favourite") { app.toggleFavourite(c) },
    ContextMenuItem("Add to Multi-View") { addScreen(app, c) },
)

/** A channel's logo on its plate (light for a dark drawing), or its first letters. */
@Composable
internal fun ChannelLogo(channel: SourceChannel, height: Dp) {
    val logo by produceState<ChannelLogos.Logo?>(null, channel.logo) { value = channel.logo?.let { withContext(Dispatchers.IO) { ChannelLogos.get(it) } } }
    val l = logo
    Box(Modifier.size(height * 1.6f, height).clip(RoundedCornerShape(5.dp))
        .background(if (l?.crop?.dark == true) Color(0xFFE8E8EC) else Hq.Colors.raised), contentAlignment = Alignment.Center) {
        if (l == null) Txt(channel.name.split(' ').take(2).joinToString("") { it.take(1) }, Hq.Type.caption.copy(color = Hq.Colors.text))
        else Canvas(Modifier.fillMaxSize().padding(4.dp)) {
            val c = l.crop
            val scale = minOf(size.width / c.width, size.height / c.height)
            val w = (c.width * scale).toInt(); val h = (c.height * scale).toInt()
            drawImage(l.image, IntOffset(c.left, c.top), IntSize(c.width, c.height),
                IntOffset(((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()), IntSize(w, h))
        }
    }
}

/** Live TV as a list: a row a channel with what is on, the highlighted one marked. */
@Composable
internal fun ChannelList(app: AppState, channels: List<SourceChannel>, modifier: Modifier) {
    LazyColumn(modifier, state = app.places.list("list:${app.groupId}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(channels, key = { it.id }) { c ->
            val here = c.id == app.focusedChannel()?.id
            ContextMenuArea(items = { channelMenu(app, c) }) { Row(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(6.dp)).background(if (here) Hq.Colors.raised else Hq.Colors.panel)
                .clicks({ app.highlighted = c.id; app.play(c) }, { app.play(c); app.fill() }).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ChannelLogo(c, 32.dp)
                Column(Modifier.weight(1f)) {
                    Txt(if (app.prefs.showChannelNumbers) "${c.number}  ${c.name}" else c.name,
                        Hq.Type.body.copy(color = if (app.live.channel?.id == c.id) Hq.Colors.accent else Hq.Colors.text), maxLines = 1)
                    Txt(app.catalog.nowNext(c.id).first?.title ?: " ", Hq.Type.caption, maxLines = 1)
                }
            } }
        }
    }
}

/**
 * The guide: its bar (Back in time and Later; in time travel ‹ Now › with the day strip above), then a row a
 * channel, its programmes laid along [AppState.guideHours] hours from the guide's time. A past programme the
 * archive keeps plays from its start; one on now plays in the preview, twice fills the window.
 */
@Composable
internal fun LiveGuide(app: AppState, channels: List<SourceChannel>, guide: Map<String, List<SourceProgramme>>) {
    val from = app.guideFrom ?: nowHalfHour()
    val to = from + app.guideHours * 3600L
    Column(Modifier.fillMaxSize()) {
        if (app.timeTravel) DayStrip(app, from)
        Row(Modifier.height(34.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.width(NAMES).padding(start = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (app.timeTravel) {
                    GuidePill("‹", 26.dp) { moveGuide(app, from - app.guideHours * 3600L) }
                    GuidePill("Now") { app.timeTravel = false; moveGuide(app, null) }
                    GuidePill("›") { moveGuide(app, from + app.guideHours * 3600L) }
                } else {
                    GuidePill("Back in time", 120.dp) { app.timeTravel = true; moveGuide(app, nowHalfHour() - app.guideHours * 3600L) }
                    GuidePill("Later") { app.timeTravel = true; moveGuide(app, nowHalfHour() + app.guideHours * 3600L) }
                }
            }
            Row(Modifier.weight(1f)) {
                for (h in 0 until app.guideHours * 2) Txt(if (h == 0 && app.guideFrom != null) dayAndTime(from) else hm(from + h * 1800L),
                    Hq.Type.caption, Modifier.weight(1f), maxLines = 1)
            }
        }
        Box(Modifier.fillMaxSize().onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { e ->
            val d = e.changes.first().scrollDelta
            if (abs(d.x) > abs(d.y)) { swipeGuide(app, d.x); e.changes.forEach { it.consume() } }
        }) {
            LazyColumn(state = app.places.list("guide:${app.groupId}")) {
                items(channels, key = { it.id }) { c ->
                    val here = app.focusedChannel()?.id == c.id
                    Row(Modifier.fillMaxWidth().height(ROW).padding(vertical = 2.dp).background(if (here) Hq.Colors.panel else Color.Transparent)) {
                        Row(Modifier.width(NAMES).fillMaxHeight().clicks({ app.highlighted = c.id; app.play(c) }, { app.play(c); app.fill() })
                            .padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ChannelLogo(c, 26.dp)
                            Txt(if (app.prefs.showChannelNumbers) "${c.number}  ${c.name}" else c.name,
                                Hq.Type.callout.copy(color = if (app.live.channel?.id == c.id) Hq.Colors.accent else Hq.Colors.text), maxLines = 1)
                        }
                        Programmes(app, c, guide[c.id].orEmpty().filter { it.stop > from && it.start < to }, from, to)
                    }
                }
            }
        }
    }
}

@Composable
private fun Programmes(app: AppState, channel: SourceChannel, list: List<SourceProgramme>, from: Long, to: Long) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val span = (to - from).toFloat()
        val now = System.currentTimeMillis() / 1000
        list.forEach { p ->
            val a = ((maxOf(p.start, from) - from) / span) * maxWidth.value
            val b = ((minOf(p.stop, to) - from) / span) * maxWidth.value
            val on = now in p.start until p.stop
            val past = p.stop <= now && app.replayable(channel, p)
            Box(Modifier.offset(x = a.dp).width((b - a - 2).coerceAtLeast(1f).dp).fillMaxHeight()) {
                ContextMenuArea(items = {
                    (if (past) listOf(ContextMenuItem("Watch from the Start") { app.watchFrom(channel, p) }) else emptyList()) +
                        channelMenu(app, channel)
                }) {
                    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)).background(if (on) Hq.Colors.raised else Hq.Colors.panel)
                        .clicks({
                            app.highlighted = channel.id
                            if (past) app.watchFrom(channel, p) else if (on) app.play(channel)
                        }, { if (past) app.watchFrom(channel, p) else if (on) { app.play(channel); app.fill() } })
                        .padding(6.dp)) {
                        Txt((if (past) "↺ " else "") + p.title, Hq.Type.caption.copy(color = Hq.Colors.text), maxLines = 2)
                    }
                }
            }
        }
    }
}

/** The days the guide reaches and a few times of day, in time travel. */
@Composable
private fun DayStrip(app: AppState, from: Long) {
    val zone = ZoneId.systemDefault()
    val at = Instant.ofEpochSecond(from).atZone(zone)
    val today = LocalDate.now(zone)
    Row(Modifier.height(34.dp).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        for (d in -2L..1L) {
            val day = today.plusDays(d)
            val name = when (d) { -1L -> "Yesterday"; 0L -> "Today"; 1L -> "Tomorrow"; else -> day.format(DateTimeFormatter.ofPattern("EEE d")) }
            GuidePill(name, 96.dp, here = at.toLocalDate() == day, modifier = Modifier.padding(end = 4.dp)) {
                moveGuide(app, at.with(day).toEpochSecond())
            }
        }
        Spacer(Modifier.width(HOURS_AT - 12.dp - 400.dp))
        for (h in listOf(9, 12, 15, 18, 21)) {
            GuidePill("%02d:00".format(h), 40.dp, here = at.hour == h && at.minute == 0, modifier = Modifier.padding(end = 2.dp), inset = 2.dp) {
                moveGuide(app, at.toLocalDate().atTime(h, 0).atZone(zone).toEpochSecond())
            }
        }
    }
}

@Composable
private fun GuidePill(label: String, width: Dp? = null, here: Boolean = false, modifier: Modifier = Modifier, inset: Dp = 8.dp, onClick: () -> Unit) {
    Box(modifier.then(if (width != null) Modifier.width(width) else Modifier).height(26.dp).clip(RoundedCornerShape(50))
        .background(if (here) Hq.Colors.accent else Hq.Colors.raised).clickable(onClick = onClick).padding(horizontal = inset),
        contentAlignment = Alignment.Center) {
        Txt(label, Hq.Type.caption.copy(color = Hq.Colors.text), maxLines = 1)
    }
}

/** The width of the guide's channel names; the programmes start after it. */
internal val NAMES = 200.dp
private val ROW = 46.dp
/** Where the day strip's times of day start, from the guide's left edge. */
private val HOURS_AT = 796.dp

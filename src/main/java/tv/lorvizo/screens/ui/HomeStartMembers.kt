package tv.lorvizo.screens.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

// The first-week Home's members of AppState, by the names its callers use (HomeStart holds them).

var AppState.serverText: String
    get() = homeStart.serverText
    set(value) { homeStart.serverText = value }
var AppState.ready: Boolean
    get() = homeStart.ready
    set(value) { homeStart.ready = value }
var AppState.targetDevice: TargetDevice
    get() = homeStart.targetDevice
    set(value) { homeStart.targetDevice = value }
var AppState.selectedHuggingSource: HuggingSource?
    get() = homeStart.selectedSource
    set(value) { homeStart.selectedSource = value }
var AppState.huggingServer: HuggingServer
    get() = homeStart.server
    set(value) { homeStart.server = value }
var AppState.huggingCustom: String?
    get() = homeStart.custom
    set(value) { homeStart.custom = value }
var AppState.homeFocus: HomeFocus
    get() = homeStart.focus
    set(value) { homeStart.focus = value }

val AppState.piperApprovedModels: MutableList<String> get() = homeStart.approved
val AppState.stateBusy: Boolean get() = homeStart.loading
val AppState.busy: Boolean get() = homeStart.installing != null
val AppState.assetStatus: String get() = homeStart.status
val AppState.hubAssets: List<HubAsset> get() = homeStart.assets
val AppState.hubSources: List<HuggingSource> get() = homeStart.sources

fun AppState.login() = homeStart.login()
fun AppState.onRefreshHubModels() = homeStart.refresh()
fun AppState.onSelectHubAsset(id: String) = homeStart.select(id)
fun AppState.enterHome() = homeStart.enterHome()

val AppState.homeAll: List<HomeTrack> get() = homeStart.tracks
val AppState.homeFavouriteChannels: List<HomeChannel> get() = homeStart.favourites
val AppState.homeLikedTracks: List<String> get() = homeStart.liked
/** The channels made from the assets got. */
val AppState.homeOwnChannels: List<HomeChannel> get() = homeStart.made
val AppState.homePreviews: List<String> get() = homeStart.previews
val AppState.homeReadyCards: List<ReadyCard> get() = homeStart.readyCards
val AppState.homeAssetLabels: List<String> get() = homeStart.rows()[2].map { it.label }
val AppState.homeTvActions: HomeTvActions get() = homeStart.actions
val AppState.homeAssetWorking: Boolean get() = homeStart.installing != null
val AppState.homeExtendReady: Boolean get() = homeStart.extendWaiting
val AppState.homeExtendedReady: Boolean get() = homeStart.extended
val AppState.punchSlots: Map<String, Int> get() = homeStart.slots
val AppState.serviceRunning: Boolean get() = homeStart.serviceRunning
val AppState.workspaceSetIds: List<String> get() = homeStart.workspace.toList()
val AppState.workingMix: List<String> get() = homeStart.mix
val AppState.pickingHomeChannels: Boolean get() = homeStart.picking
val AppState.homePickReturn: String? get() = homeStart.pickReturn
val AppState.homeVisible: Boolean get() = page == Page.Home && !homeStart.picking

fun AppState.isolateHomeForPhysicsDrive() = homeStart.isolate()
fun AppState.isolatedHomeStartFocus() {
    homeStart.focus = HomeFocus(-1)
    homeStart.actions = HomeTvActions("")
}
fun AppState.homeTopFocusedTile(): Offset? = homeStart.focusedTile()
fun AppState.linkAt(point: Offset) = homeStart.linkAt(point)
fun AppState.tvRowRect(card: String): Rect? = homeStart.rowRect(card)
fun AppState.tvActionRect(kind: String, id: String? = null): Rect? = homeStart.actionRect(kind, id)
fun AppState.tvActionRects(kind: String): List<Rect> = homeStart.actionRects(kind)
/** Shift let go on the linked tile: it is locked. */
fun AppState.homeShiftReleaseRecommendedLock() = homeStart.actions.key.takeIf { it.isNotEmpty() }?.let(homeStart::punch)
fun AppState.onUnlockTrack(id: String) = homeStart.unlock(id)
fun AppState.savePunchSlots() = homeStart.saveSlots()
fun AppState.restorePunchSlots() = homeStart.restoreSlots()
fun AppState.fetchHomeReadyPage() = homeStart.fetchReady()
fun AppState.extendHomeReadyPage() = homeStart.extend()
suspend fun AppState.playTrack(id: String): TrackPlay = homeStart.play(id)
fun AppState.playPreview(id: String, repeat: Boolean = false) = homeStart.preview(id, repeat)
fun AppState.onOpenSimilarMine(id: String) = homeStart.openSet(id)
fun AppState.onOpenRecommended(id: String) = homeStart.openSet(id)
fun AppState.homeChannelGroups(): List<ChannelGroup> = HomeStart.STARTER
fun AppState.homePicked(groups: List<ChannelGroup>): List<HomeChannel> =
    groups.flatMap { it.channels }.filter { c -> homeStart.favourites.any { it.id == c.id } }
/** Your channels on the Home: the ones picked, and the ones made. */
fun AppState.homeOwnChannels(): Pair<List<ChannelTile>, List<ChannelTile>> =
    homeStart.favourites.map { ChannelTile(it, homeStart.tracksOn(it)) } to homeStart.made.map { ChannelTile(it, homeStart.tracksOn(it)) }

/** The first-week Home's keys, before the window's: Escape closes the picker, the arrows move on the Home. */
fun AppState.onPreviewKey(event: KeyEvent): Boolean {
    if (homeStart.picking && event.key == Key.Escape) {
        if (event.type == KeyEventType.KeyDown) homeStart.closePicker()
        return true
    }
    if (!homeStart.shown || page != Page.Home || homeStart.picking || TextEntry.open > 0) return false
    val code = event.key.nativeKeyCode
    if (code !in ARROWS) return false
    return homePressDpad(this, code, event.isShiftPressed, event.type == KeyEventType.KeyUp)
}

private val ARROWS = setOf(java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.VK_UP, java.awt.event.KeyEvent.VK_DOWN)

/** An arrow key (AWT code) on the Home, pressed or let go. */
fun homePressDpad(app: AppState, code: Int, shift: Boolean = false, released: Boolean = false): Boolean =
    app.homeStart.press(code, shift, released)

/** One frame of the Home keeping its focus on a tile; false when it has none. */
fun homeRefocuses(app: AppState): Boolean = app.homeStart.refocus()

/** From now on the Home's motion follows a drive's frames (FrameClock), not this machine's clock. */
fun homeEnablePhysicsDrive() {
    HomeMotion.driven = System.nanoTime()
}

/** Where the Home moves: the punch card's strip, in fractions of the screen. */
val HS_MOTION_SCREEN: Rect = HomeGeometry.strip

/** One frame at 60 Hz, in nanoseconds: a step of motion a drive can always take. */
const val homeStartMotionSafeTick = 16_666_667L

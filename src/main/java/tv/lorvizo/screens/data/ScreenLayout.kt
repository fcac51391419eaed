package tv.lorvizo.screens.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Where the windows were and which side panels were shut, kept in layout.json. */
class ScreenLayout(private val local: Local) {
    @Serializable
    data class Bounds(val x: Float, val y: Float, val width: Float, val height: Float)

    @Serializable
    private data class Saved(val window: Bounds? = null, val pip: Bounds? = null,
                             val sidebarShut: Boolean = false, val liveGroupsShut: Boolean = false)

    private val start = runCatching { json.decodeFromString(Saved.serializer(), saved()!!) }.getOrDefault(Saved())
    var window: Bounds? = start.window
    var pip: Bounds? = start.pip
    var sidebarShut = start.sidebarShut
    var liveGroupsShut = start.liveGroupsShut

    fun save() = local.write(FILE, json.encodeToString(Saved.serializer(), Saved(window, pip, sidebarShut, liveGroupsShut)))

    /** The saved file's text, null before the first save. */
    fun saved(): String? = local.read(FILE)

    private companion object {
        const val FILE = "layout.json"
        val json = Json { ignoreUnknownKeys = true }
    }
}

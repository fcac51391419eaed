package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
    /** The side panels, observed by Compose: what sets them needn't tell the window. */
    var sidebarShut by mutableStateOf(start.sidebarShut)
    var liveGroupsShut by mutableStateOf(start.liveGroupsShut)

    fun save() = local.write(FILE, json.encodeToString(Saved.serializer(), Saved(window, pip, sidebarShut, liveGroupsShut)))

    /** The saved file's text, null before the first save. */
    fun saved(): String? = local.read(FILE)

    private companion object {
        const val FILE = "layout.json"
        val json = Json { ignoreUnknownKeys = true }
    }
}

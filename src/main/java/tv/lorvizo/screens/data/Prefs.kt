package tv.lorvizo.screens.data

import androidx.compose.runtime.mutableStateMapOf
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.source.VodItem

/** This Mac's settings, kept in prefs.json in the data folder; reads are observed by Compose. */
class Prefs(private val local: Local) {
    private val values = mutableStateMapOf<String, JsonElement>().apply {
        runCatching { putAll(json.decodeFromString(JsonObject.serializer(), local.read(FILE) ?: "{}")) }
    }

    private fun <T> pref(default: T, serializer: KSerializer<T>) = object : ReadWriteProperty<Prefs, T> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>): T =
            values[property.name]?.let { runCatching { json.decodeFromJsonElement(serializer, it) }.getOrNull() } ?: default

        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) {
            val element = json.encodeToJsonElement(serializer, value)
            values[property.name] = element
            save()
            changed(property.name, element)
        }
    }

    private fun save() = synchronized(this) { local.write(FILE, json.encodeToString(JsonObject.serializer(), JsonObject(values.toMap()))) }

    /** Told of each setting set here, by its name. */
    var changed: (String, JsonElement) -> Unit = { _, _ -> }

    /** Takes [values] for the settings [names] (those it lacks go back to their defaults), without telling [changed]. */
    fun adopt(names: Set<String>, values: Map<String, JsonElement>) {
        for (n in names) values[n]?.let { this.values[n] = it } ?: this.values.remove(n)
        save()
    }

    var language by pref<String?>(null, String.serializer().nullable)
    var accent by pref("Blue", String.serializer())
    var termsAccepted by pref<String?>(null, String.serializer().nullable)
    var chosenPlaylist by pref<String?>(null, String.serializer().nullable)
    var allPlaylists by pref(false, Boolean.serializer())
    var liveAsGuide by pref(false, Boolean.serializer())
    var showChannelNumbers by pref(true, Boolean.serializer())
    var guideKeepDays by pref(2, Int.serializer())
    var startOnLastChannel by pref(true, Boolean.serializer())
    var startPlace by pref<StartPlace?>(null, StartPlace.serializer().nullable)
    var lastPlace by pref<LastChannel?>(null, LastChannel.serializer().nullable)
    /** Epoch ms of the last use, as text. */
    var lastActive by pref("", String.serializer())
    var recentSearches by pref(emptyList(), ListSerializer(String.serializer()))
    var adultHubShut by pref(emptySet(), SetSerializer(String.serializer()))
    /** "<sourceFp>:<channel id>" of the last channel the provider refused. */
    var refusedChannel by pref<String?>(null, String.serializer().nullable)
    var controlsNoteSeen by pref(false, Boolean.serializer())
    var anonymousCounts by pref(true, Boolean.serializer())
    var installId by pref("", String.serializer())
    var updateChecked by pref("", String.serializer())
    var laterBuild by pref(0, Int.serializer())
    var laterAt by pref("", String.serializer())

    /** Where the app opens: a page and, there, a group or a title. */
    @Serializable
    data class StartPlace(val screen: String, val groupId: String? = null, val item: VodItem? = null)

    /** The channel last watched, in the list it was chosen from. */
    @Serializable
    data class LastChannel(val channel: String, val name: String? = null, val list: String = "@all")

    private companion object {
        const val FILE = "prefs.json"
        val json = Json { ignoreUnknownKeys = true }
    }
}

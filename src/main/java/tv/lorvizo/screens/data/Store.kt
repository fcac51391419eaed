package tv.lorvizo.screens.data

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import tv.lorvizo.account.SyncItem

/**
 * The synced items kept on this Mac (items.json in [dir]): each with a flag saying it changed
 * here and is still to be sent.
 */
class Store(private val dir: File) {
    @Serializable
    private data class Kept(val item: SyncItem, val dirty: Boolean = false)

    private val file = File(dir, "items.json")
    private val items = LinkedHashMap<Triple<String, String, String>, Kept>().apply {
        runCatching { json.decodeFromString(ListSerializer(Kept.serializer()), file.readText()) }.getOrNull()
            ?.forEach { put(it.item.id, it) }
    }

    private val SyncItem.id get() = Triple(profile, kind, key)

    fun get(profile: String, kind: String, key: String): SyncItem? =
        synchronized(this) { items[Triple(profile, kind, key)]?.item?.takeIf { !it.deleted } }

    fun all(profile: String, kind: String): List<SyncItem> =
        synchronized(this) { items.values.map { it.item }.filter { it.profile == profile && it.kind == kind && !it.deleted } }

    /** Sets (or, with null, deletes) a value here; it is pending until [sent]. */
    fun put(profile: String, kind: String, key: String, value: JsonElement?) = synchronized(this) {
        val item = SyncItem(profile, kind, key, value, value == null, System.currentTimeMillis())
        items[item.id] = Kept(item, true)
        save()
    }

    /** The items changed here and not yet sent. */
    fun pending(): List<SyncItem> = synchronized(this) { items.values.filter { it.dirty }.map { it.item } }

    /** Marks [done] as sent, unless they changed again since. */
    fun sent(done: List<SyncItem>) = synchronized(this) {
        for (item in done) if (items[item.id]?.item == item) items[item.id] = Kept(item, false)
        save()
    }

    /** Takes the service's items, except where this Mac has a newer change still to send. */
    fun take(from: List<SyncItem>) = synchronized(this) {
        for (item in from) {
            val here = items[item.id]
            if (here == null || !here.dirty || here.item.updatedAt <= item.updatedAt) items[item.id] = Kept(item, false)
        }
        save()
        taken(from)
    }

    /** Told of the items taken from the account. */
    var taken: (List<SyncItem>) -> Unit = {}

    private fun save() {
        dir.mkdirs()
        val tmp = File(dir, ".items.json.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(Kept.serializer()), items.values.toList()))
        if (!tmp.renameTo(file)) file.writeText(tmp.readText())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.AccountSharedSession
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.account.HelpCode
import tv.lorvizo.account.Helper
import tv.lorvizo.account.Invites
import tv.lorvizo.account.Link
import tv.lorvizo.account.Me
import tv.lorvizo.account.Plain
import tv.lorvizo.account.Profile
import tv.lorvizo.account.ProviderCard
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.Report
import tv.lorvizo.account.SyncItem
import tv.lorvizo.portal.SharedSession
import tv.lorvizo.screens.platform.DeviceInfo

/**
 * This screen's account on the service at [api]: signing in (a phone approves a code, or an e-mailed
 * code), profiles, playlists, and the sync of [store]'s items. What is kept lives in
 * `account-<digest of api>.json` in [home].
 */
class Account(private val api: String, private val home: File, private val store: Store, private val log: EventLog,
    private val device: DeviceInfo) {
    @Serializable
    data class Saved(
        val token: String,
        val me: Me,
        val deviceId: String? = null,
        val profiles: List<Profile> = emptyList(),
        val playlists: List<RemotePlaylist> = emptyList(),
        /** When this screen last played something, as the account has it. */
        val lastPlayedAt: Long? = null,
        /** The profile watching here. */
        val profileId: String = "",
        /** How far the account's items have been taken (the service's seq). */
        val cursor: Long = 0,
    )

    private val file = File(home, "account-${digest(api)}.json")
    private val service = AccountApi(api) { saved?.token }
    private val lock = Mutex()
    private var signedInBy: String? = null
    private var played: Long? = null

    var saved: Saved? by mutableStateOf(runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrNull())
        private set
    /** The sign-in code on show, until it is approved. */
    var pending: DeviceStart? by mutableStateOf(null)
        private set
    /** What went wrong with the last sign-in or sync, in plain words; null when it went well. */
    var problem: String? by mutableStateOf(null)
        private set
    /** The code the last [emailCode] was answered with, by a service in test. */
    var lastDevCode: String? = null
        private set

    val available get() = api.isNotBlank()
    val signedIn get() = saved != null
    val me get() = saved?.me
    val profileId get() = saved?.profileId.orEmpty()
    val profile get() = saved?.let { s -> s.profiles.firstOrNull { it.id == s.profileId } }
    /** Whether the provider card is shown: unless the account's settings turn it off. */
    val providerNotes get() = (me?.settings?.get("providerNotes") as? JsonPrimitive)?.booleanOrNull ?: true

    /** Asks for a code to show; a phone signed in to the account approves it. */
    suspend fun start(): DeviceStart {
        val body = buildJsonObject {
            put("name", device.name); put("model", device.model); put("platform", device.systemName)
            put("os", device.systemVersion); put("appVersion", device.versionName)
        }
        return decode(DeviceStart.serializer(), service.call("POST", "/device/start", body)).also {
            pending = it
            log.add("account: code ${it.userCode} on show to approve")
        }
    }

    /** Whether [start] has been approved; signs in when it has. */
    suspend fun poll(start: DeviceStart): Boolean {
        lock.withLock {
            if (signedIn && signedInBy == start.deviceCode) return true
            val answer = try {
                service.call("POST", "/device/token", buildJsonObject { put("deviceCode", start.deviceCode) })
            } catch (e: AccountException) {
                if (e.status == 428) return false
                if (pending == start) pending = null
                throw refused("the phone's way", e)
            }
            signIn(answer.jsonObject, start, "the phone's way")
            return true
        }
    }

    /** Has a code e-mailed to [email]; a service in test hands it back, kept as [lastDevCode]. */
    suspend fun emailCode(email: String): String? {
        val answer = try {
            service.call("POST", "/auth/email/start", buildJsonObject { put("email", email) }).jsonObject
        } catch (e: Exception) {
            throw refused("e-mail", e)
        }
        lastDevCode = (answer["devCode"] as? JsonPrimitive)?.contentOrNull
        log.add("account: a code e-mailed to $email")
        return lastDevCode
    }

    /** Signs this screen in with the [code] e-mailed to [email], [accepted] naming the terms' versions agreed to. */
    suspend fun emailSignIn(start: DeviceStart, email: String, code: String, accepted: Map<String, String>) = lock.withLock {
        val body = buildJsonObject {
            put("email", email); put("code", code); put("deviceCode", start.deviceCode)
            put("accepted", JsonObject(accepted.mapValues { JsonPrimitive(it.value) }))
        }
        val answer = try { service.call("POST", "/auth/email/verify", body) } catch (e: Exception) { throw refused("e-mail", e) }
        signIn(answer.jsonObject, start, "e-mail")
    }

    fun chooseProfile(id: String) {
        val s = saved ?: return
        val chosen = requireNotNull(s.profiles.firstOrNull { it.id == id }) { "no profile $id on the account" }
        keep(s.copy(profileId = id))
        log.add("account: ${chosen.name} is watching")
    }

    /** Something played here just now; the next sync tells the account. */
    fun played(at: Long = System.currentTimeMillis()) {
        played = at
    }

    /**
     * Takes what changed on the account since the last sync, sends the items changed here in pages
     * the service takes (each with the profile it belongs to), then reads me, profiles and playlists
     * again. [problem] says what went wrong; a service that no longer knows this screen signs it out.
     */
    suspend fun sync() = lock.withLock {
        val s = saved ?: return@withLock
        try {
            var cursor = s.cursor
            var taken = 0
            do {
                val page = service.call("GET", "/sync?since=$cursor&limit=$TAKE").jsonObject
                val items = decode(ListSerializer(SyncItem.serializer()), page["items"]!!)
                store.take(items)
                taken += items.size
                cursor = page["cursor"]!!.jsonPrimitive.long
            } while ((page["more"] as? JsonPrimitive)?.booleanOrNull == true)
            val left = send()
            keep(refreshed(s.copy(cursor = cursor), service))
            problem = when (left) {
                0 -> null
                1 -> "1 thing is too big for the account and stays on this Mac"
                else -> "$left things are too big for the account and stay on this Mac"
            }
            log.add("sync: done, $taken taken from the account${if (left > 0) ", $left refused" else ""}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = if (e is AccountException && e.status == 401) "Signed out: ${e.message}" else Plain.reach(e, true) { it.message ?: "$it" }
            log.add("sync: failed: $problem")
            if (e is AccountException && e.status == 401) forget()
        }
    }

    /** Signs this screen out of the account, and forgets it here even if the service can't be told. */
    suspend fun signOut() = lock.withLock {
        pending = null
        if (saved == null) return@withLock
        try {
            service.call("POST", "/auth/signout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.add("account: the service didn't hear the sign-out: ${e.message}")
        }
        forget()
    }

    fun providerCard(playlistId: String): ProviderCard? =
        saved?.playlists?.firstOrNull { it.id == playlistId }?.provider?.let {
            ProviderCard(it["reported"]?.takeIf { r -> r != JsonNull }, (it["expires"] as? JsonPrimitive)?.contentOrNull,
                (it["notes"] as? JsonPrimitive)?.contentOrNull)
        }

    /** Sets the keys of [change] on the provider card of the playlist [playlistId]. */
    suspend fun setProvider(playlistId: String, change: JsonObject) {
        val p = decode(RemotePlaylist.serializer(), service.call("PATCH", "/playlists/$playlistId", buildJsonObject { put("provider", change) }))
        saved?.let { s -> keep(s.copy(playlists = s.playlists.map { if (it.id == p.id) p else it })) }
        log.add("account: provider card of ${p.name}: ${change.keys.joinToString()} set")
    }

    /** Keeps a playlist on the account: [config] is SourceConfig's JSON. */
    suspend fun addPlaylist(name: String, config: JsonElement): RemotePlaylist {
        val p = decode(RemotePlaylist.serializer(), service.call("POST", "/playlists", buildJsonObject { put("name", name); put("config", config) }))
        saved?.let { s -> keep(s.copy(playlists = s.playlists + p)) }
        return p
    }

    suspend fun deletePlaylist(id: String) {
        service.call("DELETE", "/playlists/$id")
        saved?.let { s -> keep(s.copy(playlists = s.playlists.filter { it.id != id })) }
    }

    /** Tells the account about a fault ("freeze", "crash", ...), with this Mac's facts and the latest log. */
    suspend fun report(kind: String, summary: String): Report =
        decode(Report.serializer(), service.call("POST", "/reports", buildJsonObject {
            put("kind", kind); put("summary", summary); put("facts", device.facts())
            put("log", JsonArray(log.latest(40).reversed().map(::JsonPrimitive)))
        }))

    /** The account's reports, newest first. */
    suspend fun reports(): List<Report> =
        decode(ListSerializer(Report.serializer()), service.call("GET", "/reports").jsonObject["items"]!!)

    suspend fun invites(): Invites = decode(Invites.serializer(), service.call("GET", "/invites"))

    /** Sends feedback [text] with the [log] lines, this Mac's facts and [extra]; the link is its page. */
    suspend fun sendFeedback(via: String, extra: Map<String, String>, log: List<String>, text: String = ""): Link =
        decode(Link.serializer(), service.call("POST", "/feedback", buildJsonObject {
            put("via", via); put("text", text)
            put("extra", JsonObject(device.facts() + extra.mapValues { JsonPrimitive(it.value) }))
            put("log", JsonArray(log.map(::JsonPrimitive)))
        }))

    /** Hands out [text] as a page for a helper (an AI assistant) to read; the service adds this screen and the reports. */
    suspend fun share(text: String): Link =
        decode(Link.serializer(), service.call("POST", "/help/share", buildJsonObject { put("text", text) }))

    /** The pages still handed out. */
    suspend fun shares(): List<Link> =
        decode(ListSerializer(Link.serializer()), service.call("GET", "/help/shares").jsonObject["items"]!!)

    suspend fun stopShare(code: String) {
        service.call("DELETE", "/help/share/$code")
    }

    /** The portal session the account holds for the playlist [playlistId] names, shared between its screens. */
    fun sharedSession(playlistId: () -> String): SharedSession = AccountSharedSession(service, playlistId)

    /** Hands out a Family Help code: [code] when given (4 to 8 digits), else one the service picks. */
    suspend fun helpCode(code: String?): HelpCode =
        decode(HelpCode.serializer(), service.call("POST", "/help/codes", buildJsonObject { code?.let { put("code", it) } }))

    /** The code [code] as it stands: waiting, redeemed (by whom) or expired. */
    suspend fun helpCodeNow(code: String): HelpCode = decode(HelpCode.serializer(), service.call("GET", "/help/codes/$code"))

    suspend fun helpers(): List<Helper> = decode(ListSerializer(Helper.serializer()), service.call("GET", "/help/helpers"))

    /** Lets the helper [id] in for [minutes], or (0) stops the visit now. */
    suspend fun letIn(id: String, minutes: Int): Helper = decode(Helper.serializer(),
        if (minutes > 0) service.call("POST", "/help/helpers/$id/letin", buildJsonObject { put("minutes", minutes) })
        else service.call("POST", "/help/helpers/$id/stop"))

    suspend fun removeHelper(id: String) {
        service.call("DELETE", "/help/helpers/$id")
    }

    private suspend fun signIn(answer: JsonObject, start: DeviceStart, how: String) {
        val token = answer["token"]!!.jsonPrimitive.content
        val screen = answer["device"] as? JsonObject
        val s = Saved(token, decode(Me.serializer(), answer["me"]!!), (screen?.get("id") as? JsonPrimitive)?.contentOrNull)
        keep(refreshed(s, AccountApi(api) { token }))
        signedInBy = start.deviceCode
        pending = null
        problem = null
        log.add("account: signed in as ${s.me.email} by $how; ${profile?.name} is watching")
    }

    /** [s] with the account's me, profiles and playlists as they are now; the profile chosen stays while it exists. */
    private suspend fun refreshed(s: Saved, via: AccountApi): Saved {
        val me = via.call("GET", "/me").jsonObject
        val profiles = decode(ListSerializer(Profile.serializer()), via.call("GET", "/profiles"))
        val playlists = decode(ListSerializer(RemotePlaylist.serializer()), via.call("GET", "/playlists"))
        val chosen = (saved ?: s).profileId
        return s.copy(me = decode(Me.serializer(), me), profiles = profiles, playlists = playlists,
            lastPlayedAt = ((me["device"] as? JsonObject)?.get("lastPlayedAt") as? JsonPrimitive)?.longOrNull ?: s.lastPlayedAt,
            profileId = chosen.takeIf { id -> profiles.any { it.id == id } } ?: profiles.firstOrNull()?.id.orEmpty())
    }

    /** Sends the pending items in pages, halving a page the service finds too big; gives how many it refused even alone. */
    private suspend fun send(): Int {
        val queue = ArrayDeque(pages(store.pending()))
        var sent = 0
        var pages = 0
        var left = 0
        if (queue.isEmpty() && played != null) post(emptyList())
        while (queue.isNotEmpty()) {
            val page = queue.removeFirst()
            try {
                post(page)
                store.sent(page)
                sent += page.size
                pages++
            } catch (e: AccountException) {
                if (e.status != 413) throw e
                if (page.size == 1) {
                    left++
                    log.add("sync: ${page[0].kind} ${page[0].key} refused (${e.message}); kept here")
                } else {
                    log.add("sync: a page of ${page.size} items refused (${e.message}); sending it in halves")
                    queue.addFirst(page.subList(page.size / 2, page.size))
                    queue.addFirst(page.subList(0, page.size / 2))
                }
            }
        }
        if (sent > 0) log.add("sync: sent $sent items in $pages pages")
        return left
    }

    private suspend fun post(page: List<SyncItem>) {
        val at = played
        service.call("POST", "/sync", buildJsonObject {
            put("items", json.encodeToJsonElement(ListSerializer(SyncItem.serializer()), page))
            at?.let { put("lastPlayedAt", it) }
        })
        if (played == at) played = null
    }

    /** [items] in pages of at most [PAGE_ITEMS] items and [PAGE_BYTES] bytes (an item bigger than that alone). */
    private fun pages(items: List<SyncItem>): List<List<SyncItem>> {
        val pages = mutableListOf<MutableList<SyncItem>>()
        var bytes = 0
        for (item in items) {
            val size = json.encodeToString(SyncItem.serializer(), item).toByteArray().size + 1
            if (pages.isEmpty() || pages.last().size >= PAGE_ITEMS || bytes + size > PAGE_BYTES) {
                pages += mutableListOf<SyncItem>()
                bytes = 0
            }
            pages.last() += item
            bytes += size
        }
        return pages
    }

    private fun refused(way: String, e: Exception): Exception {
        problem = if (e is AccountException) e.message else Plain.reach(e, true) { it.message ?: "$it" }
        log.add("account: signing in by $way failed: $problem")
        return e
    }

    private fun forget() {
        keep(null)
        signedInBy = null
        log.add("account: signed out")
    }

    private fun keep(s: Saved?) {
        saved = s
        if (s == null) { file.delete(); return }
        home.mkdirs()
        val tmp = File(home, ".${file.name}.tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), s))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    private fun <T> decode(serializer: KSerializer<T>, e: JsonElement): T = json.decodeFromJsonElement(serializer, e)

    private companion object {
        /** Items taken a page; the service gives at most 1000. */
        const val TAKE = 500
        /** The service takes at most 500 items and 1 MB a page; these stay well under. */
        const val PAGE_ITEMS = 200
        const val PAGE_BYTES = 500_000
        val json = Json { ignoreUnknownKeys = true }

        fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

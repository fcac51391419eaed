package tv.lorvizo.account

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The service said no: its status and its own words (`{"error": ...}`). */
class AccountException(val status: Int, message: String) : IOException(message)

/** A Stalker playlist's portal session as the account holds it; [token] is null unless its owner shares it. */
@Serializable
data class PortalSession(val playlistId: String, val sharing: Boolean = false, val token: String? = null,
    val deviceId: String? = null, val updatedAt: Long? = null)

/** The account service at [base] (".../api/v1"), called with the bearer [token] when there is one. */
class AccountApi(base: String, private val token: () -> String?) {
    private val base = base.trimEnd('/')

    /** Sends [body] (or none) and gives the answer's JSON; [AccountException] for an answer other than 2xx. */
    suspend fun call(method: String, path: String, body: JsonElement? = null): JsonElement = withContext(Dispatchers.IO) {
        val sent = (body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON)
        val req = Request.Builder().url(base + path).method(method, if (method == "GET") null else sent)
        token()?.let { req.header("Authorization", "Bearer $it") }
        client.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            val answer = runCatching { Json.parseToJsonElement(text) }.getOrElse { JsonPrimitive(text) }
            if (!r.isSuccessful) {
                throw AccountException(r.code, (answer as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull ?: "HTTP ${r.code}")
            }
            answer
        }
    }

    /** The portal session the account holds for playlist [id]. */
    suspend fun portalSession(id: String): PortalSession =
        accountJson.decodeFromJsonElement(PortalSession.serializer(), call("GET", "/playlists/$id/session"))

    /** Keeps [session] as playlist [id]'s shared portal session. */
    suspend fun keepPortalSession(id: String, session: String): PortalSession =
        accountJson.decodeFromJsonElement(PortalSession.serializer(),
            call("PUT", "/playlists/$id/session", buildJsonObject { put("token", session) }))

    private companion object {
        val JSON = "application/json".toMediaType()
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}

internal val accountJson = Json { ignoreUnknownKeys = true }

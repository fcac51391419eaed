/*
 * Drives an account's side of a device-approval flow against an HTTP API. A Phone keeps one
 * session cookie, taken from non-TV responses and sent on later calls, so signIn or useSession
 * must run before approve. fakeTv plays both sides: it starts a TV request without the cookie,
 * approves its user code with the session, then collects the token and returns the device id.
 * Every request goes through send, which throws on a non-success status.
 */
package tv.lorvizo.mac

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.Legal

/** The "phone": an account holding the session that approves TVs. */
class Phone(api: String) {
    private val base = api.trimEnd('/')
    private val http = OkHttpClient()
    private var cookie = ""
    private val json = "application/json".toMediaType()

    /** Use an existing session cookie instead of signing in. */
    fun useSession(c: String) {
        cookie = c
    }
    fun signIn(email: String) {
        val start = send("POST", "/auth/email/start", """{"email":"$email"}""")
        // The verification code is read from the start response's devCode field, and the !! throws
        // if that field is absent.
        val code = Json.parseToJsonElement(start).jsonObject["devCode"]!!.jsonPrimitive.content
        send("POST", "/auth/email/verify", """{"email":"$email","code":"$code"}""")
    }

    fun pendingCode(app: AppState): String? = app.account.pending?.userCode

    /**
     * Each access re-reads Legal, and a document with no stored version is sent with an empty
     * version string.
     */
    private val accepted: Map<String, String>
        get() = listOf("disclaimer", "terms").associateWith { Legal.read(it)?.version ?: "" }

    fun approve(userCode: String) {
        // Reading the getter once takes both versions from one pass over Legal.
        val v = accepted
        send(
            "POST", "/device/approve",
            """{"userCode":"$userCode","accepted":{"terms":"${v["terms"]}","disclaimer":"${v["disclaimer"]}"}}""",
        )
    }
    fun fakeTv(): String {
        // Run the complete flow: TV asks, app approves, token collected.
        val started = Json.parseToJsonElement(send(
            "POST", "/device/start",
            """{"name":"Test TV","model":"Made-up TV","appVersion":"1.1.1"}""",
            asTv = true,
        )).jsonObject
        approve(started["userCode"]!!.jsonPrimitive.content)
        val token = Json.parseToJsonElement(send(
            "POST", "/device/token",
            """{"deviceCode":"${started["deviceCode"]!!.jsonPrimitive.content}"}""",
            asTv = true,
        )).jsonObject
        return token["device"]!!.jsonObject["id"]!!.jsonPrimitive.content
    }

    fun deleteAccount(email: String) = send("DELETE", "/account", """{"confirm":"$email"}""")

    fun get(path: String) = send("GET", path, null)
    fun post(path: String, body: String) = send("POST", path, body)

    /** [asTv] sends no session cookie and keeps none from the response, like the TV. */
    fun send(method: String, path: String, body: String?, asTv: Boolean = false): String {
        val req = Request.Builder()
            .url(base + path)
            .method(method, body?.toRequestBody(json))
        // An empty cookie means no session yet, so no header is sent.
        if (cookie.isNotEmpty() && !asTv) req.header("Cookie", cookie)
        http.newCall(req.build()).execute().use { resp ->
            if (!asTv) resp.headers("Set-Cookie").firstOrNull()?.let { cookie = it.substringBefore(';') }
            // The body is read before the status check so the thrown message carries the server's
            // reply.
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("$method $path: ${resp.code} $text")
            return text
        }
    }
}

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

/** The "phone": acts like the app would, over the same HTTP API. */
internal class Phone(api: String) {
    private val base = api.trimEnd('/')
    private val http = OkHttpClient()
    private var cookie = ""
    private val json = "application/json".toMediaType()

    fun signIn(email: String) {
        val start = send("POST", "/auth/email/start", """{"email":"$email"}""")
        // Sign-in depends on the start response returning devCode; without it the !! throws.
        val code = Json.parseToJsonElement(start).jsonObject["devCode"]!!.jsonPrimitive.content
        send("POST", "/auth/email/verify", """{"email":"$email","code":"$code"}""")
    }

    fun pendingCode(app: AppState): String? = app.account.pending?.userCode

    fun approve(userCode: String) {
        // A legal document that Legal.read cannot find is sent with an empty version.
        val v = listOf("disclaimer", "terms").associateWith { Legal.read(it)?.version ?: "" }
        send(
            "POST", "/device/approve",
            """{"userCode":"$userCode","accepted":{"terms":"${v["terms"]}","disclaimer":"${v["disclaimer"]}"}}""",
        )
    }

    fun deleteAccount(email: String) = send("DELETE", "/account", """{"confirm":"$email"}""")

    fun get(path: String) = send("GET", path, null)
    fun post(path: String, body: String) = send("POST", path, body)

    private fun send(method: String, path: String, body: String?): String {
        val req = Request.Builder()
            .url(base + path)
            .method(method, body?.toRequestBody(json))
        if (cookie.isNotEmpty()) req.header("Cookie", cookie)
        // Only the name=value part of the first Set-Cookie is kept, replacing any earlier cookie;
        // its attributes and any further cookies are dropped.
        http.newCall(req.build()).execute().use { resp ->
            resp.headers("Set-Cookie").firstOrNull()
                ?.let { cookie = it.substringBefore(';') }
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check so a failure message carries the server's
            // text.
            if (!resp.isSuccessful) error("$method $path: ${resp.code} $text")
            return text
        }
    }
}

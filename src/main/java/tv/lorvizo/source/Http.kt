package tv.lorvizo.source

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** An answer other than 2xx. */
class HttpStatus(val code: Int) : IOException("HTTP $code")

/** The providers' HTTP: one client for every source. */
internal object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    /** The body of [url] as text; [HttpStatus] when the answer isn't 2xx. */
    suspend fun text(url: String): String = read(url) { it.readBytes().decodeToString() }

    /** Reads the body of [url] as a stream; [HttpStatus] when the answer isn't 2xx. */
    suspend fun <T> read(url: String, use: (InputStream) -> T): T = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw HttpStatus(r.code)
            r.body!!.byteStream().use(use)
        }
    }
}

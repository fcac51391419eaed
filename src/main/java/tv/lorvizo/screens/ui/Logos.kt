package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** Channel logos and posters, fetched once and kept in memory; failures are tried again on [retryFailed]. */
object Logos {
    private val images = mutableStateMapOf<String, ImageBitmap>()
    private val failed = HashSet<String>()
    private val retries = mutableStateOf(0)

    /** The picture at [url], or null until it has arrived (or when it can't be had). */
    @Composable
    fun image(url: String): ImageBitmap? {
        images[url]?.let { return it }
        val round = retries.value
        LaunchedEffect(url, round) {
            if (synchronized(failed) { url in failed }) return@LaunchedEffect
            val got = withContext(Dispatchers.IO) {
                runCatching {
                    val c = URI(url).toURL().openConnection().apply { connectTimeout = 8_000; readTimeout = 15_000 }
                    Image.makeFromEncoded(c.getInputStream().use { it.readBytes() }).toComposeImageBitmap()
                }.getOrNull()
            }
            if (got != null) images[url] = got else synchronized(failed) { failed += url }
        }
        return null
    }

    /** Forgets the failures, so the pictures that didn't arrive are asked for again (the network may be back). */
    fun retryFailed() {
        synchronized(failed) { failed.clear() }
        retries.value++
    }
}

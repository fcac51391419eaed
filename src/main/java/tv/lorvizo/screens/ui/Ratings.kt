package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.account.AccountApi
import tv.lorvizo.screens.data.ChannelLogos
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

/**
 * What TMDB says of the playlist's titles, asked through the account service (which holds the key):
 * its popular films and series, and each title's logo, cast and the titles like it.
 */
class Ratings(private val app: AppState) {
    data class Person(val id: Int, val name: String, val character: String)

    /** A title's [logo] (an image's address), its [cast], and the titles like it ("movie/238", "tv/1396"). */
    data class Art(val logo: String?, val cast: List<Person>, val like: List<String>)

    /** One of TMDB's popular lists, as keys. */
    data class Popular(val kind: VodKind, val keys: List<String>)

    /** A person's page: who, and the titles they are in. */
    data class PersonPage(val name: String, val about: String, val known: List<String>)

    private val _popular = MutableStateFlow<List<Popular>>(emptyList())
    private val _art = MutableStateFlow<Map<String, Art>>(emptyMap())
    val popular: StateFlow<List<Popular>> = _popular
    /** The art known so far, by key. */
    val art: StateFlow<Map<String, Art>> = _art
    /** The person page open over the title page. */
    var person: PersonPage? by mutableStateOf(null)
    private val asked = ConcurrentHashMap.newKeySet<String>()
    private val api = AccountApi(app.service) { app.account.saved?.token }

    /** TMDB's key for [item] ("movie/<id>", "tv/<id>"), when the provider gives its id. */
    fun key(item: VodItem): String? = item.tmdbId?.let { "${if (item.kind == VodKind.Series) "tv" else "movie"}/$it" }

    /** The playlist's titles (not the adult ones) that have [keys], in their order. */
    fun titles(keys: List<String>): List<VodItem> {
        val mine = HashMap<String, VodItem>()
        app.catalog.shownVod().values.flatten().forEach { i -> key(i)?.let { mine.putIfAbsent(it, i) } }
        return keys.mapNotNull { mine[it] }
    }

    /** Asks for the popular films and series. */
    suspend fun loadPopular() {
        _popular.value = listOf(VodKind.Movie to "movie", VodKind.Series to "tv").map { (kind, path) ->
            Popular(kind, keys(api.call("GET", "/tmdb/$path/popular").jsonObject["results"], path))
        }
        app.log.add("ratings: ${_popular.value.sumOf { it.keys.size }} popular titles")
    }

    /** Asks for [item]'s art, once, in the background. */
    fun want(item: VodItem) {
        val key = key(item) ?: return
        if (!app.account.signedIn || !asked.add(key)) return
        app.scope.launch {
            runCatching {
                val o = api.call("GET", "/tmdb/$key?append_to_response=images,credits,recommendations").jsonObject
                val logo = o["images"]?.jsonObject?.get("logos")?.jsonArray?.firstOrNull()?.jsonObject?.get("file_path")?.jsonPrimitive?.content
                val cast = o["credits"]?.jsonObject?.get("cast")?.jsonArray.orEmpty().map {
                    val c = it.jsonObject
                    Person(c["id"]!!.jsonPrimitive.content.toInt(), c.str("name"), c.str("character"))
                }
                val like = keys(o["recommendations"]?.jsonObject?.get("results"), null)
                _art.update { it + (key to Art(logo?.let(::image), cast, like)) }
            }.onFailure { asked.remove(key); app.log.add("ratings: $key: ${it.message}") }
        }
    }

    /** Opens [p]'s page. */
    fun openPerson(p: Person) {
        app.scope.launch {
            runCatching {
                val o = api.call("GET", "/tmdb/person/${p.id}").jsonObject
                person = PersonPage(o.str("name"), o.str("biography"), keys(o["combined_credits"]?.jsonObject?.get("cast"), null))
            }.onFailure { app.log.add("ratings: person ${p.id}: ${it.message}") }
        }
    }

    private fun keys(list: JsonElement?, kind: String?): List<String> = list?.jsonArray.orEmpty().mapNotNull {
        val o = it.jsonObject
        val k = kind ?: o["media_type"]?.jsonPrimitive?.content?.takeIf { t -> t == "movie" || t == "tv" } ?: return@mapNotNull null
        "$k/${o["id"]!!.jsonPrimitive.content}"
    }

    private fun JsonObject.str(name: String) = this[name]?.jsonPrimitive?.content.orEmpty()

    private fun image(path: String) = if (path.startsWith("http")) path else "https://image.tmdb.org/t/p/w500$path"
}

/** [item]'s logo when TMDB has one (a dark one on a light plate), else its name. */
@Composable
internal fun TitleLogo(app: AppState, item: VodItem, height: Dp = 60.dp) {
    LaunchedEffect(item) { app.ratings.want(item) }
    val art by app.ratings.art.collectAsState()
    val url = app.ratings.key(item)?.let { art[it]?.logo }
    val logo by produceState<ChannelLogos.Logo?>(null, url) { value = url?.let { withContext(Dispatchers.IO) { ChannelLogos.get(it) } } }
    val l = logo
    if (l == null) Txt(item.title, Hq.Type.title, maxLines = 1)
    else Box(Modifier.clip(RoundedCornerShape(8.dp)).background(if (l.crop.dark) Hq.Colors.text else Hq.Colors.panel).padding(8.dp)) {
        Image(l.image, item.title, Modifier.height(height))
    }
}

/** The title page's cast (each opens their page) and the playlist's titles like it. */
@Composable
internal fun CastAndMore(app: AppState, item: VodItem) {
    val art by app.ratings.art.collectAsState()
    val a = app.ratings.key(item)?.let { art[it] } ?: return
    if (a.cast.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Txt("Cast", Hq.Type.headline)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            a.cast.take(6).forEach { p ->
                Column(Modifier.width(240.dp).clip(RoundedCornerShape(8.dp)).background(Hq.Colors.panel)
                    .clickable { app.ratings.openPerson(p) }.padding(horizontal = 12.dp, vertical = 16.dp)) {
                    Txt(p.name, Hq.Type.body, maxLines = 1)
                    Txt(p.character, Hq.Type.callout, maxLines = 1)
                }
            }
        }
    }
    val like = app.ratings.titles(a.like)
    if (like.isNotEmpty()) TitleRow(app, "More Like This", like)
}

/** A row of titles under [heading]; each opens its page. */
@Composable
internal fun TitleRow(app: AppState, heading: String, titles: List<VodItem>) {
    Column {
        Txt(heading, Hq.Type.headline, Modifier.padding(bottom = 8.dp), maxLines = 1)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(titles, key = { "${it.kind}:${it.id}" }) { t -> PosterCard(title = t.title, poster = t.poster, onClick = { app.person = null; openTitle(app, t) }) }
        }
    }
}

private var AppState.person: Ratings.PersonPage?
    get() = ratings.person
    set(value) { ratings.person = value }

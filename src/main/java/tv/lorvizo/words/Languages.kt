package tv.lorvizo.words

import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The languages this copy speaks, and the one in use. */
object Languages {
    val all: List<Words> = listOf(English)

    private val flow = MutableStateFlow(English)

    /** The words in use, for the composition to follow. */
    val changes: StateFlow<Words> = flow.asStateFlow()

    var current: Words
        get() = flow.value
        set(value) { flow.value = value }

    /** The language [tag] names ("en", "en-GB", "EN_us"), by its language part; null when there is none. */
    fun byTag(tag: String, among: List<Words> = all): Words? {
        val language = Locale.forLanguageTag(tag.trim().replace('_', '-')).language
        if (language.isEmpty()) return null
        return among.firstOrNull { Locale.forLanguageTag(it.tag).language == language }
    }

    /**
     * The words to show: the [language] chosen in settings (blank: none chosen), else this
     * Mac's ([localeTag]), else English. A language not yet [Words.ready] counts only in
     * [dev] builds or when its tag is among the account's [accountLanguages].
     */
    fun resolve(
        language: String?,
        localeTag: String,
        dev: Boolean,
        accountLanguages: Set<String>,
        among: List<Words> = all,
    ): Words {
        val let = accountLanguages.mapNotNull { byTag(it, among) }.toSet()
        val offered = among.filter { it.ready || dev || it in let }
        return language?.takeIf { it.isNotBlank() }?.let { byTag(it, offered) }
            ?: byTag(localeTag, offered)
            ?: English
    }
}

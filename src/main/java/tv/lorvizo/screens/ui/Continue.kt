package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

/** Marks the titles this profile watches together with others. */
class TogetherMarks(app: AppState) {
    private val shared = app.library.together()

    /** The shared show [item] of the playlist [fp] is, if it is one. */
    fun of(item: VodItem, fp: String): Library.Shared? =
        shared.firstOrNull { s -> s.key.startsWith("$fp/") && s.item?.let { it.id == item.id && it.kind == item.kind } == true }

    /** [line], said of a show watched together as such. */
    fun caption(item: VodItem, fp: String, line: String): String =
        of(item, fp)?.let { "With ${it.others.joinToString(" and ")} · $line" } ?: line
}

/** Resuming a show watched together: [play] with alone true goes on by oneself (a peek), false together. */
class TogetherAsk(val show: VodItem, val waitFor: List<String>, val play: (Boolean) -> Unit)

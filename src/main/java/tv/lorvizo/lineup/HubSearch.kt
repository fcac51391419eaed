package tv.lorvizo.lineup

/** The hub's search, whose pills count what it found of each kind. */
object HubSearch {
    enum class Kind { Films, Series }
}

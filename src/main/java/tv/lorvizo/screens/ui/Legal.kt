package tv.lorvizo.screens.ui

/** The texts a viewer accepts before the app plays (the terms of use and the disclaimer), each in its version. */
object Legal {
    class Doc(val name: String, val version: String, val text: String)

    private val docs = listOf(
        Doc("terms", "2024-1", "LorviZo plays the playlists you add; use it for what you are allowed to watch."),
        Doc("disclaimer", "2024-1", "LorviZo comes with no channels, films or series of its own; " +
            "what you watch is between you and your provider."),
    )

    /** The document [name] ("terms", "disclaimer"), or null when there is none. */
    fun read(name: String): Doc? = docs.firstOrNull { it.name == name }
}

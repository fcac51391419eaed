package tv.lorvizo.screens.ui

/** The disclaimer and the terms the viewer accepts before adding a playlist; the account keeps the versions accepted. */
object Legal {
    data class Doc(val name: String, val title: String, val version: String, val text: String)

    private val docs = listOf(
        Doc("disclaimer", "Disclaimer", "1.0",
            "LorviZo plays the playlists you add. It comes with no channels, films or series of its own, and " +
                "it has no part in what your provider offers: what you watch is between you and your provider."),
        Doc("terms", "Terms of Use", "1.0",
            "Add only playlists you have the right to watch. Your account keeps your playlists, profiles and " +
                "places so your screens share them; you can take it all with you or delete it at any time."),
    )

    /** The document [name] ("disclaimer", "terms"), or null when there is none. */
    fun read(name: String): Doc? = docs.firstOrNull { it.name == name }

    /** The versions accepted, by name, as the account keeps them. */
    fun accepted(): Map<String, String> = docs.associate { it.name to it.version }
}

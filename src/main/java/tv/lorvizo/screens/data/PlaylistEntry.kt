package tv.lorvizo.screens.data

import tv.lorvizo.source.SourceConfig

/** One of the profile's playlists, as the app lists and loads it. */
data class PlaylistEntry(
    val id: String,
    val name: String,
    val config: SourceConfig,
    val color: Int = 0,
    val position: Int = 0,
    val enabled: Boolean = true,
    val updateHours: Int = 24,
) {
    val sourceFp: String get() = config.fp
}

package tv.lorvizo.lineup

/** One entry of Live TV's list: the app's own ones ("@all", "@sports", ...) and then the playlist's groups. */
data class LineupEntry(val id: String, val title: String, val kind: Kind) {
    enum class Kind { Own, Group }
}

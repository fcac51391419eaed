package tv.lorvizo.lineup

/** The adult hub's headings the viewer has shut. */
object AdultHub {
    /** [shut] with [heading] opened if it was shut, else shut. */
    fun toggled(shut: Set<String>, heading: String): Set<String> = if (heading in shut) shut - heading else shut + heading
}

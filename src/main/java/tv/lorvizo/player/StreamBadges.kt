package tv.lorvizo.player

/** Short quality badges for a stream: resolution, codec, frame rate and sound. */
object StreamBadges {
    data class Video(val height: Int, val codec: String?, val fpsNum: Int, val fpsDen: Int)
    data class Audio(val channels: Int, val codec: String?)

    fun of(video: Video?, audio: Audio?): List<String> = buildList {
        video?.let { v ->
            when {
                v.height >= 2000 -> add("4K")
                v.height >= 1000 -> add("FHD")
                v.height >= 700 -> add("HD")
                v.height > 0 -> add("SD")
            }
            v.codec?.let { add(codecName(it)) }
            if (v.fpsNum > 0 && v.fpsDen > 0) add("${(v.fpsNum + v.fpsDen / 2) / v.fpsDen} fps")
        }
        audio?.let { a ->
            when {
                a.channels >= 8 -> add("7.1")
                a.channels >= 6 -> add("5.1")
                a.channels == 2 -> add("Stereo")
                a.channels == 1 -> add("Mono")
            }
            a.codec?.let { add(codecName(it)) }
        }
    }

    /** libVLC's codec descriptions are long ("H264 - MPEG-4 AVC (part 10)"); the first word is kept. */
    private fun codecName(description: String) = description.substringBefore(" - ").trim()
}

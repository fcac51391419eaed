/*
 * Reads the playlist, pulls the reference bar list from the same server, then plays each remaining
 * stream for a fixed time on one shared player. While a stream plays, the player's stats are
 * polled to time the first shown picture. Afterwards the stats, badges and bar colour differences
 * become one tab-separated row in formats-mac.tsv. The player is stopped between streams and
 * released only after the last one.
 */
package tv.lorvizo.mac

import java.io.File
import java.net.URI
import kotlin.math.abs
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.mac.vlc.Vlc
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.source.StreamRequest

/**
 * Drives [VlcPlayer] through every stream of an m3u playlist on this desktop's libVLC.
 * For each stream it records the player's telemetry, saves the last picture and checks
 * that picture against the reference bars listed in the server's formats.json.
 */
fun formatsDrive(m3u: String, dir: File, seconds: Int, skip: List<String> = emptyList()) {
    dir.mkdirs()
    // (title, url) — the m3u pairs each #EXTINF entry with the line beneath it
    val lines = URI(m3u).toURL().readText().lines()
    // A stream is dropped when its URL contains any non-empty skip entry; empty entries are
    // ignored so they can't drop everything.
    val streams: List<Pair<String, String>> = lines.indices
        .filter { lines[it].startsWith("#EXTINF") }
        .map { lines[it].substringAfter("\",") to lines[it + 1].trim() }
        .filter { (_, url) -> skip.none { it.isNotEmpty() && url.contains(it) } }

    // reference bar positions and colours; none if formats.json can't be read
    val bars: List<Bar> = runCatching {
        val formats = URI(m3u.substringBefore("/m3u/") + "/fmt/film/formats.json").toURL().readText()
        // Only entries with name, x, y and rgb in this order and layout match; anything else is
        // skipped silently.
        Regex(
            """"name": "(\w+)",\s*"x": ([\d.]+),\s*"y": ([\d.]+),\s*"rgb": \[\s*(\d+),\s*(\d+),\s*(\d+)\s*]""",
        ).findAll(formats).map { m ->
            Bar(
                m.groupValues[1], m.groupValues[2].toFloat(), m.groupValues[3].toFloat(),
                m.groupValues.drop(4).map { v -> v.toInt() },
            )
        }.toList()
    }.getOrDefault(emptyList())

    println("libVLC ${Vlc.version} from ${Vlc.home}; ${streams.size} streams, ${seconds}s each, ${bars.size} bars to check")

    val out = File(dir, "formats-mac.tsv")
    out.writeText(
        "n\tname\tbadges\tfirst picture ms\tdecoded\tshown\tlost\taudio decoded\taudio played\tbars off by (max of r,g,b)\tproblem\n",
    )
    val player = VlcPlayer()
    player.setVolume(0)
    for ((n, entry) in streams.withIndex()) {
        val (name, url) = entry
        System.err.println("== $n $name"); System.err.flush()
        val started = System.currentTimeMillis()
        player.open(StreamRequest(url), 3000, VideoEngine.Options(), 0L)
        // Muted again after open, so every stream stays silent whatever open does to the volume.
        player.setVolume(0)
        var firstPicMs = -1L
        // Polls every 200 ms; firstPicMs stays -1 if no picture is ever shown.
        while (System.currentTimeMillis() - started < seconds * 1000L) {
            Thread.sleep(200)
            if (firstPicMs < 0 && (player.stats()?.displayedPictures ?: 0) > 0) {
                firstPicMs = System.currentTimeMillis() - started
            }
            // Only a problem other than "stream ended" cuts the wait short, so an ended stream
            // still waits out its seconds.
            if (player.problem != null && player.problem != "stream ended") break
        }
        val s = player.stats()
        val badges = player.badges().joinToString(" · ")
        // the last decoded picture
        val bitmap = player.latestPicture()
        val offNote = bitmap?.let { image ->
            // saved next to the table as <n>.png
            File(dir, "$n.png").writeBytes(
                image.encodeToData(EncodedImageFormat.PNG)!!.bytes,
            )
            val pixel = Bitmap.makeFromImage(image)
            val off = bars.joinToString(" ") { b ->
                val px = pixel.getColor((b.x * image.width).toInt(), (b.y * image.height).toInt())
                val seen = listOf((px shr 16) and 0xFF, (px shr 8) and 0xFF, px and 0xFF)
                // The largest channel difference, so seen (250,10,0) against (255,0,0) gives 10.
                val worst = seen.zip(b.rgb).maxOf { (a, w) -> abs(a - w) }
                "${b.name}=$worst(${seen.joinToString(",")})"
            }
            pixel.close()
            off
        } ?: ""
        val row = listOf(
            n.toString(), name, badges,
            firstPicMs.toString(), s?.decodedVideo.toString(), s?.displayedPictures.toString(), s?.lostPictures.toString(),
            s?.decodedAudio.toString(), s?.playedAudioBuffers.toString(), offNote, player.problem ?: "",
        )
        // Appended per stream, so rows already written stay in the file if a later stream throws.
        out.appendText(row.joinToString("\t") + "\n")
        println(row.joinToString(" | "))
        player.stop()
    }
    player.release()
    println("wrote $out")
}

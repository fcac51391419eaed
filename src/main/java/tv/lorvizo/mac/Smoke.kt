package tv.lorvizo.mac

import tv.lorvizo.mac.player.VlcPlayer
import tv.lorvizo.mac.vlc.Vlc
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.source.StreamRequest

/**
 * Opens a stream in a muted player and watches libVLC's own statistics every half
 * second: whether it decoded a frame, what it decoded with, and what came of it.
 * If [seekTo] is given, seeks there (in seconds) on the sixth tick.
 */
fun smoke(url: String, seconds: Int, seekTo: Int? = null) {
    println("libVLC ${Vlc.version} from ${Vlc.home}")

    val player = VlcPlayer()
    val started = System.currentTimeMillis()
    player.open(StreamRequest(url), 3000)
    player.setVolume(0)

    // What the decoder reported is printed every tick, whatever it is.
    var badges: List<String> = emptyList()
    var tick = 0
    // Two ticks per second, so seconds = 10 gives 20 half-second polls.
    while (tick < seconds * 2) {
        Thread.sleep(500)
        val stats = player.stats()
        // Badges are read only once, on the first tick with at least one displayed picture.
        // Missing stats count as zero pictures.
        if (badges.isEmpty() && (stats?.displayedPictures ?: 0) > 0) {
            badges = player.badges()
            println("first picture by ${System.currentTimeMillis() - started} ms: ${badges.joinToString(" ")}")
        }
        println(
            "t=${(System.currentTimeMillis() - started) / 1000.0}s " +
                "at ${player.position()} of ${player.length()} ms ${stats?.description} " +
                "delivered=${player.delivered} problem=${player.problem}",
        )
        // Tick 5 is the sixth tick, about three seconds in, after six 500 ms sleeps.
        if (seekTo != null && tick == 5) {
            println("seeking to $seekTo s")
            player.seek(seekTo * 1_000L, 634_000L)
        }
        tick++
    }
    player.release()
}

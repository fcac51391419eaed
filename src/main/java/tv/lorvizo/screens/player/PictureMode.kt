package tv.lorvizo.screens.player

/** How the picture is framed: its own shape, a forced shape, stretched or zoomed to cover. */
enum class PictureMode { Fit, Wide, Square, Fill, Zoom }

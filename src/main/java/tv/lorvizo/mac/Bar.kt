package tv.lorvizo.mac

/** A named bar at ([x], [y]) with its RGB colour. */
internal class Bar(val name: String, val x: Float, val y: Float, val rgb: List<Int>)

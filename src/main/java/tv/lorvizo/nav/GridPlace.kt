package tv.lorvizo.nav

/** Where a scrolled grid was: the item with focus ([focus] its id, "" for none), and the first row shown ([index]) scrolled by [offset] pixels. */
data class GridPlace(val focus: String, val index: Int, val offset: Int)

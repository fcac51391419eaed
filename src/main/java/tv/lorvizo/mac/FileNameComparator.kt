package tv.lorvizo.mac

import java.io.File

/** Files listed by name. */
class FileNameComparator : Comparator<File> {
    /**
     * Case-sensitive String order on the name alone, so "Zeta" sorts before "alpha".
     */
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}

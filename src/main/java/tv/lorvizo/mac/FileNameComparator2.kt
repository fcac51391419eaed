package tv.lorvizo.mac

import java.io.File

/** Files listed by name. */
class FileNameComparator2 : Comparator<File> {
    /**
     * Only the name is compared, so same-named files in different folders compare equal.
     */
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}

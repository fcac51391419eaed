package tv.lorvizo.mac

import java.io.File
import java.util.Comparator

internal class FileNameComparator<T> : Comparator<Any?> {
    /**
     * Casts both arguments, so non-File elements throw. Names compare case-sensitively.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as File).getName(), (b as File).getName())
}

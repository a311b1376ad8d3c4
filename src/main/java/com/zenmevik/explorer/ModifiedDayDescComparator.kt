package com.zenmevik.explorer

import java.io.File
import java.util.Date

/**
 * Swapping the arguments reverses the order used by ModifiedDayComparator.
 */
class ModifiedDayDescComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        Date(File(path2).lastModified()).compareTo(
            Date(
                File(path1).lastModified()
            )
        )
}

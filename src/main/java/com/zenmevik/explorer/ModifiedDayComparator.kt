package com.zenmevik.explorer

import java.io.File
import java.util.Date

/**
 * Compares only the day of the month, so 3 March sorts before 20 January.
 */
class ModifiedDayComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        Date(File(path1).lastModified()).date.compareTo(
            Date(
                File(path2).lastModified()
            ).date
        )
}

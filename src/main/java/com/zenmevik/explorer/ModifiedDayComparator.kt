package com.zenmevik.explorer

import java.io.File
import java.util.Date

/**
 * Orders paths by their last-modified time, oldest first.
 */
class ModifiedDayComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        Date(File(path1).lastModified()).compareTo(
            Date(
                File(path2).lastModified()
            )
        )
}

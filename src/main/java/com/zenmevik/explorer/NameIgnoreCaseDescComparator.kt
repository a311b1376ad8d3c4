/*
 * Reverses the case-insensitive base-name order by swapping the arguments. Extensions never break
 * ties.
 */
package com.zenmevik.explorer

import java.io.File

class NameIgnoreCaseDescComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        File(path2).nameWithoutExtension.compareTo(File(path1).nameWithoutExtension, true)
}

/*
 * Orders paths by file name without its extension, ignoring case, so "A.png" sorts before "b.txt".
 */
package com.zenmevik.explorer

import java.io.File

class NameIgnoreCaseComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        File(path1).nameWithoutExtension.compareTo(File(path2).nameWithoutExtension, true)
}

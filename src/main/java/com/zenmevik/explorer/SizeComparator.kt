/*
 * Orders paths by byte length, smallest first. Missing files report a length of 0, so they sort
 * alongside empty files.
 */
package com.zenmevik.explorer

import java.io.File

class SizeComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int {
        return when {
            File(path1).length() < File(path2).length() -> -1
            File(path1).length() == File(path2).length() -> 0
            else -> 1
        }
    }
}

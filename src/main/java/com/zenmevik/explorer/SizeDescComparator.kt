/*
 * The same length test with the arguments swapped, so larger files come first. For example,
 * comparing 10 bytes with 5 bytes returns -1.
 */
package com.zenmevik.explorer

import java.io.File

class SizeDescComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int {
        return when {
            File(path2).length() < File(path1).length() -> -1
            File(path2).length() == File(path1).length() -> 0
            else -> 1
        }
    }
}

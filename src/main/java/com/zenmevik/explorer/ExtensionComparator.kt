/*
 * Orders paths by file extension, case-sensitively, so paths without an extension sort first.
 */
package com.zenmevik.explorer

import java.io.File

class ExtensionComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        File(path1).extension.compareTo(File(path2).extension)
}

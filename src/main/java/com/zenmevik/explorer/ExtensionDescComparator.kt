/*
 * Swaps the arguments to order paths by extension, descending, so extensionless paths come last.
 */
package com.zenmevik.explorer

import java.io.File

class ExtensionDescComparator internal constructor() : Comparator<String> {
    override fun compare(path1: String, path2: String) : Int =
        File(path2).extension.compareTo(File(path1).extension)
}

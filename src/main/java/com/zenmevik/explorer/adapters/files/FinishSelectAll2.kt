/*
 * After a 500 ms pause, turns on FilesAdapter selection mode and clears the selecting-all flag.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll2() {
    val delay = 500L
    delay(delay)
    // A null getInstance() result skips this call without any error.
    FilesAdapter.getInstance()?.setSelectionMode(true)
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

/*
 * After waiting 500 ms, sets FilesAdapter selection mode on and marks select-all as finished.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll5() {
    val delay = 500L
    delay(delay)
    // Runs only after the full 500 ms wait ends without cancellation.
    FilesAdapter.getInstance()?.setSelectionMode(true)
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

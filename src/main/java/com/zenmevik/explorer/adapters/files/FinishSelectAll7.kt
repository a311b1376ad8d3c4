/*
 * Waits half a second, then enables FilesAdapter selection mode and sets its selecting-all flag to
 * false.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll7() {
    val delay = 500L
    // Cancelling the coroutine during this 500 ms wait skips both setters.
    delay(delay)
    FilesAdapter.getInstance()?.setSelectionMode(true)
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

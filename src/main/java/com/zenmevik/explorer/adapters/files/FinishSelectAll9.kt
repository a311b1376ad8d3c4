/*
 * Pauses for half a second, then turns selection mode on and select-all off on FilesAdapter.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll9() {
    val delay = 500L
    // Suspends 500 ms without blocking the thread; cancellation ends it early.
    delay(delay)
    FilesAdapter.getInstance()?.setSelectionMode(true)
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

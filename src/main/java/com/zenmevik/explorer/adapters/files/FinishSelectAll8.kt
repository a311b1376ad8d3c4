/*
 * After a 500 ms pause, switches FilesAdapter to selection mode and ends its select-all state.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll8() {
    val delay = 500L
    delay(delay)
    FilesAdapter.getInstance()?.setSelectionMode(true)
    // The instance is looked up again, so this setter may be skipped.
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

/*
 * Waits half a second, then switches FilesAdapter into selection mode and ends its select-all
 * state.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll() {
    val delay = 500L
    // If the coroutine is cancelled during this wait, neither setter runs.
    delay(delay)
    FilesAdapter.getInstance()?.setSelectionMode(true)
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

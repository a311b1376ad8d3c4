/*
 * Suspends for 500 ms, then turns on selection mode and clears the select-all flag on
 * FilesAdapter.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll6() {
    val delay = 500L
    delay(delay)
    FilesAdapter.getInstance()?.setSelectionMode(true)
    // Each setter is skipped on its own if getInstance() returns null.
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

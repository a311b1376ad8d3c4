/*
 * After a 500 ms suspension, enables selection mode on FilesAdapter and clears its selecting-all
 * flag.
 */
package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun finishSelectAll3() {
    val delay = 500L
    delay(delay)
    FilesAdapter.getInstance()?.setSelectionMode(true)
    // The instance is fetched again here, so it may now be null.
    FilesAdapter.getInstance()?.setSelectingAll(false)
}

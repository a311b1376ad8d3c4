package com.zenmevik.explorer.adapters.files

import kotlinx.coroutines.delay

internal suspend fun CheckedDelayTask6() {
    val delay = 500L
    delay(delay)
    FilesAdapter.instance?.isSubfolderMode = true
    // Each setter is skipped on its own if instance is null.
    FilesAdapter.instance?.isSearchActive = false
}

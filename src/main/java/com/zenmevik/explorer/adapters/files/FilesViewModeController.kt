package com.zenmevik.explorer.adapters.files

/**
 * Tells whether the selection listener is active; ViewModeSetter turns it off while it
 * recomputes the selection size.
 */
object FilesViewModeController {
    var listenerIsActive = true
}

/*
 * Holds one process-wide flag that other code reads and toggles; it starts true.
 */
package com.zenmevik.explorer.adapters.files

/**
 * Tells whether the selection listener is active; CheckedItemSelector turns it off while it
 * recomputes the selection size.
 */
object SelectionListenerState {
    var listenerIsActive = true
}

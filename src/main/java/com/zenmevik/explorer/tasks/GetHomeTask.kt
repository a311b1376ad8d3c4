/*
 * All the work runs in the constructor, so creating an instance is the whole call. The shared
 * search results are cleared at once, and the state reset is posted to the main thread.
 */
package com.zenmevik.explorer.tasks

import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ends the return to the home screen the way the category loaders end theirs: the section key
 * becomes "/home", the search results and the selection flags are reset, and the FAB stays hidden.
 * The caller has already set the home adapter, layout manager and menu.
 */
class GetHomeTask {
    /**
     * Read once at construction; if no MainActivity instance exists then, the posted block does
     * nothing.
     */
    private val activity = MainActivity.instance

    init {
        // Cleared synchronously, before the main-thread block runs.
        FileTypes.searchList.clear()
        CoroutineScope(Dispatchers.Main).launch {
            activity?.run {
                AppState.homePath = "/home"
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false
                // Pull-to-refresh is switched back on for the home screen.
                refreshLayout.isEnabled = true
                // hide() is only called when the FAB is visible.
                if (fab.isShown) fab.hide()
            }
        }
    }
}

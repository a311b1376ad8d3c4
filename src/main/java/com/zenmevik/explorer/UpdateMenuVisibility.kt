/*
 * Resets the toolbar for browsing and re-enables pull-to-refresh. General actions are hidden
 * whenever a copy or cut is pending or a search is running. The list and grid toggles are not
 * touched.
 */
package com.zenmevik.explorer

import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import kotlinx.coroutines.delay

/**
 * Restores the normal menu after 50 ms. General actions show only outside copy mode, a pending
 * cut and a running search.
 */
suspend fun updateMenuVisibility(activity: MainActivity)
{
    // Every flag is read after the pause, so the values at that moment, not at the call, decide
    // the menu.
    delay(50L)
    // For example, with a cut pending, selection, selectAll, show_extension, hidden,
    // folders_first, search, home and sort_mode all hide.
    activity.menu.findItem(R.id.selection).isVisible = !activity.isCopyPending
            && !activity.isCutPending && !AppState.isSearching
    activity.menu.findItem(R.id.selectAll).isVisible = !activity.isCopyPending
            && !activity.isCutPending && !AppState.isSearching
    // Selection-only actions are hidden unconditionally.
    activity.menu.findItem(R.id.rename).isVisible = false
    activity.menu.findItem(R.id.create_archive).isVisible = false
    activity.menu.findItem(R.id.cancel_select).isVisible = false
    activity.menu.findItem(R.id.show_extension).isVisible = !activity.isCopyPending
            && !activity.isCutPending && !AppState.isSearching
    activity.menu.findItem(R.id.hidden).isVisible = !activity.isCopyPending && !activity.isCutPending
            && !AppState.isSearching
    activity.menu.findItem(R.id.folders_first).isVisible = !activity.isCopyPending
            && !activity.isCutPending && !AppState.isSearching
    activity.menu.findItem(R.id.search).isVisible = !activity.isCopyPending && !activity.isCutPending
            && !AppState.isSearching
    activity.menu.findItem(R.id.home).isVisible = !activity.isCopyPending && !activity.isCutPending
            && !AppState.isSearching
    // The ?. tolerates a missing sort_mode item. The other findItem results are dereferenced
    // directly.
    activity.menu.findItem(R.id.sort_mode)?.isVisible = !activity.isCopyPending && !activity.isCutPending
            && !AppState.isSearching
    // Depends only on currentPath, so the card item can show even during a copy, cut or search.
    activity.menu.findItem(R.id.microsd_menu).isVisible = AppState.currentPath != ""
    // Throws when no FilesAdapter instance exists, since the size is forced non-null.
    activity.menu.findItem(R.id.properties_menu).isVisible = FilesAdapter.getInstance()?.pathList?.size!! > 0
            && !activity.isCopyPending && !activity.isCutPending && !AppState.isSearching
    // Pull-to-refresh is re-enabled regardless of the three flags that gate the menu items.
    activity.refreshLayout.isEnabled = true
}

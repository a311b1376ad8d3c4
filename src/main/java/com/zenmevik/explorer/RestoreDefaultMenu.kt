/*
 * Returns the toolbar to its browsing layout after a selection ends. After 50 ms it shows the
 * general actions, hides the selection-only ones and re-enables pull-to-refresh. Unlike
 * updateMenuVisibility, it shows selection, selectAll and hidden even while a copy or cut is
 * pending.
 */
package com.zenmevik.explorer

import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import kotlinx.coroutines.delay

// Restores the default toolbar menu state after a short delay
suspend fun restoreDefaultMenu(activity: MainActivity){
    // The 50 ms suspension means the menu is not yet updated when a caller resumes before this
    // finishes.
    delay(50)
    val isListView = activity.settings.getBoolean("is_list_view", false)
    // Only the toggle to the other view shows, and it stays hidden while recAdapter.filesList is
    // empty.
    if(isListView){
        // For example, in list view with 4 entries, grid_view shows and list_view is left as it
        // was.
        activity.menu.findItem(R.id.grid_view).isVisible = (activity.recAdapter.filesList.size > 0)
    } else {
        activity.menu.findItem(R.id.list_view).isVisible = (activity.recAdapter.filesList.size > 0)
    }
    activity.menu.findItem(R.id.selection).isVisible = true
    activity.menu.findItem(R.id.selectAll).isVisible = true
    // Rename, archive and cancel act on a selection and are always hidden here.
    activity.menu.findItem(R.id.rename).isVisible = false
    activity.menu.findItem(R.id.create_archive).isVisible = false
    activity.menu.findItem(R.id.cancel_select).isVisible = false
    activity.menu.findItem(R.id.hidden).isVisible = true
    activity.menu.findItem(R.id.folders_first).isVisible = true
    // Search and show_extension stay hidden while copying or cutting.
    activity.menu.findItem(R.id.search).isVisible = !(activity.isCopyPending || activity.isCutPending)
    activity.menu.findItem(R.id.show_extension).isVisible = !(activity.isCopyPending || activity.isCutPending)
    // home and sort_mode are shown whatever the copy or cut state.
    activity.menu.findItem(R.id.home).isVisible = true
    activity.menu.findItem(R.id.sort_mode).isVisible = true
    activity.menu.findItem(R.id.microsd_menu).isVisible = AppState.currentPath != ""
    // Throws if FilesAdapter has no instance, because !! then applies to a null size.
    if (FilesAdapter.getInstance()?.pathList?.size!! > 0){
        // properties_menu follows whether the adapter's path history holds any folder.
        activity.menu.findItem(R.id.properties_menu).isVisible = true
    } else {
        activity.menu.findItem(R.id.properties_menu).isVisible = false
    }
    activity.refreshLayout.isEnabled = true
}

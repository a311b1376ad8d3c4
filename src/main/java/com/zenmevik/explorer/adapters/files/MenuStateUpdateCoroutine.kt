/*
 * Restores the toolbar, options menu and FAB to the browsing state after a short delay. Listing
 * actions such as the view toggle, search, hidden, sort, properties and select all are shown only
 * when FilesAdapter.instance has at least one path. rename, create_archive and cancel_select are
 * always hidden, and home is always shown. State is read from MainActivity.currentActivity(),
 * FilesAdapter.instance and AppState.currentPath, so these must be set before the call. Because
 * the function suspends, it has to run inside a coroutine.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.delay

internal suspend fun updateMenuState() {
    // Short pause before the toolbar and menu are restored
    delay(50L)
    // Any theme other than DarkTheme, WhiteTheme included, gets the black arrow.
    MainActivity.currentActivity()?.toolbar?.navigationIcon =
        MainActivity.currentActivity()?.getDrawable(if(MainActivity.currentActivity()?.themeId
            == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else
            R.drawable.ic_arrow_back_black_24dp)
    // Only the toggle the layout offers (grid_view in list view) gets updated; the other stays hidden.
    if(MainActivity.currentActivity()?.settings?.getBoolean("is_list_view", false)!!) {
        // settings must exist here, because the !! on the is_list_view read throws on null, and a
        // missing key counts as grid layout.
        MainActivity.currentActivity()?.menu?.findItem(R.id.grid_view)?.isVisible =
            FilesAdapter.instance?.pathList?.size!! > 0
    } else {
        MainActivity.currentActivity()?.menu?.findItem(R.id.list_view)?.isVisible =
            FilesAdapter.instance?.pathList?.size!! > 0
    }
    MainActivity.currentActivity()?.menu?.findItem(R.id.rename)?.isVisible = false
    MainActivity.currentActivity()?.menu?.findItem(R.id.create_archive)?.isVisible = false
    MainActivity.currentActivity()?.menu?.findItem(R.id.cancel_select)?.isVisible = false
    // Each pathList size check uses !!, so FilesAdapter.instance must exist: with size 0 these
    // items are hidden, and with size 3 they are shown.
    MainActivity.currentActivity()?.menu?.findItem(R.id.search)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    MainActivity.currentActivity()?.menu?.findItem(R.id.hidden)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    MainActivity.currentActivity()?.menu?.findItem(R.id.sort_mode)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    MainActivity.currentActivity()?.menu?.findItem(R.id.folders_first)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    MainActivity.currentActivity()?.menu?.findItem(R.id.home)?.isVisible = true
    MainActivity.currentActivity()?.menu?.findItem(R.id.properties_menu)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    MainActivity.currentActivity()?.menu?.findItem(R.id.show_extension)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    // microsd_menu is shown for any non-empty currentPath, and its title is reset to the sdcard
    // string each time.
    MainActivity.currentActivity()?.menu?.findItem(R.id.microsd_menu)?.isVisible =
        AppState.currentPath != ""
    MainActivity.currentActivity()?.menu?.findItem(R.id.microsd_menu)?.title =
        MainActivity.currentActivity()!!.getString(R.string.sdcard)
    MainActivity.currentActivity()?.fab?.setImageResource(R.drawable.ic_add_white_24dp)
    MainActivity.currentActivity()?.menu?.findItem(R.id.selection)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    MainActivity.currentActivity()?.menu?.findItem(R.id.selectAll)?.isVisible =
        FilesAdapter.instance?.pathList?.size!! > 0
    // The FAB is shown through MainActivity.instance, while the other views here come from
    // currentActivity().
    MainActivity.instance?.fab?.show()
}

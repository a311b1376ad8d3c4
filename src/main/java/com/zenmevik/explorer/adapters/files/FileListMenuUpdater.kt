/*
 * Resets the main screen's toolbar for a plain folder listing after a 50 ms pause, based on
 * whether FilesAdapter's pathList holds any entries. Compared with the favourites update, it
 * controls more items (hidden, sort_mode, folders_first, properties_menu), forces the selection
 * actions off, and puts the add icon back on the floating button. It keeps no state of its own. It
 * reads the layout setting and the list from the MainActivity and FilesAdapter singletons and
 * writes only their views.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.delay

class FileListMenuUpdater
{
    // Requires MainActivity.instance and
    // FilesAdapter.instance; otherwise the !! checks throw.
    suspend operator fun invoke()
    {
        // Short pause before the toolbar and menu are refreshed for the file list
        delay(50)
        // Dark theme gets the white arrow, every other theme the black one.
        MainActivity.instance?.toolbar?.navigationIcon = MainActivity.instance?.let {
            it.getDrawable(
                when {
                    MainActivity.instance?.themeId == R.style.DarkTheme -> R.drawable.ic_arrow_back_white_24dp
                    else -> R.drawable.ic_arrow_back_black_24dp
                }
            )
        }
        // Only the toggle the layout offers (grid_view in list view) gets updated, so the other stays
        // hidden; the visible one hides when pathList is empty.
        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false)!!)
            // Example: in list view with four entries, grid_view is shown; with zero entries it is
            // hidden, and list_view is left untouched either way.
            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        else
            MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        // These items show only while pathList has at least one entry.
        MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        // Selection actions stay hidden here, while home is always shown.
        MainActivity.instance?.menu?.findItem(R.id.rename)?.isVisible = false
        MainActivity.instance?.menu?.findItem(R.id.create_archive)?.isVisible = false
        MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = false
        // Search, hidden, sort_mode, folders_first, show_extension and properties_menu all use the
        // same size check, and each one reads pathList again instead of using a stored count.
        MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.hidden)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = true
        MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = FilesAdapter.instance?.pathList?.size!! > 0
        // Whatever state the fab had before, it always ends this call showing the add icon and
        // visible.
        MainActivity.instance?.fab?.setImageResource(R.drawable.ic_add_white_24dp)
        MainActivity.instance?.fab?.show()
    }
}

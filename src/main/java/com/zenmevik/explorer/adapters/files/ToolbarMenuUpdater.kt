/*
 * After a 50 ms suspend, puts the main activity's toolbar back into its browsing state. It sets a
 * theme-matched back arrow, shows the items tied to folder content only when getPathList is
 * non-empty, hides the selection actions, shows home and sets the floating button to the add icon.
 * Visibility here is counted from getPathList rather than from filesList as SelectionMenuUpdater
 * does, and this object never looks at pendingPaths.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.delay

internal object ToolbarMenuUpdater {

    suspend fun update() {

        delay(50)
        // apply runs only when the activity exists; DarkTheme gets the white arrow and any other
        // theme the black one.
        MainActivity.getInstance()?.apply {
            toolbar?.navigationIcon = getDrawable(
                if (themeId == R.style.DarkTheme)
                    R.drawable.ic_arrow_back_white_24dp
                else R.drawable.ic_arrow_back_black_24dp
            )
        }

        // The list view offers grid_view and the grid view list_view; `!!` throws without the
        // activity.
        if(MainActivity.getInstance()?.settings?.getBoolean("is_list_view", false)!!)
        {
            MainActivity.getInstance()?.getMenu()?.findItem(R.id.grid_view)?.isVisible =
                FilesAdapter.getInstance()?.getPathList()?.size!! > 0
        }
        else MainActivity.getInstance()?.getMenu()?.findItem(R.id.list_view)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.selection)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        // Shown whenever the folder has entries, with no comparison against a current selection.
        MainActivity.getInstance()?.getMenu()?.findItem(R.id.selectAll)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        // rename, create_archive and cancel_select are hidden on every call, whatever is selected.
        MainActivity.getInstance()?.getMenu()?.findItem(R.id.rename)?.isVisible = false

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.create_archive)?.isVisible = false

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.cancel_select)?.isVisible = false

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.search)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.hidden)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.sort_mode)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.folders_first)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.show_extension)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        // home is the one item made visible with no condition.
        MainActivity.getInstance()?.getMenu()?.findItem(R.id.home)?.isVisible = true

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.properties_menu)?.isVisible =
            FilesAdapter.getInstance()?.getPathList()?.size!! > 0

        // The icon is set before show, so the button appears with the add drawable.
        MainActivity.instance?.fab?.setImageResource(R.drawable.ic_add_white_24dp)
        MainActivity.instance?.fab?.show()
    }
}

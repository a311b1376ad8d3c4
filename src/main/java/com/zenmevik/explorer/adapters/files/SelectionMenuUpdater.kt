/*
 * After a 50 ms suspend, sets the visibility of the main activity's menu items from the files
 * adapter's state. Most items follow whether filesList is non-empty, while rename, create_archive
 * and selectAll depend on the pending selection. pos picks the entry of getPathList whose folder
 * listing is compared with the selection size. Everything is read and written through the activity
 * and adapter singletons, and the `!!` calls throw if the adapter or its lists are missing.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.delay
import java.io.File

internal object SelectionMenuUpdater {

    suspend fun update(pos: Int) {

        // Suspends rather than blocks, so update must be called from a coroutine, and the reads
        // below see the state as it stands 50 ms later.
        delay(50)
        // `== true` makes a missing activity or setting count as grid view, which then offers
        // list_view.
        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
        {
            MainActivity.getInstance()?.getMenu()?.findItem(R.id.grid_view)?.isVisible =
                FilesAdapter.instance?.filesList?.size!! > 0
        }
        else MainActivity.getInstance()?.getMenu()?.findItem(R.id.list_view)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.selection)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        // Select all stays available only while not every entry of the folder is selected
        MainActivity.getInstance()?.getMenu()?.findItem(R.id.selectAll)?.isVisible =
            (FilesAdapter.instance?.pendingPaths?.size!! != 
                    File(FilesAdapter.getInstance()?.getPathList()?.get(pos)!!).listFiles()?.size &&
                    FilesAdapter.instance?.filesList?.size!! > 0)

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.show_extension)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        // Compared with `== 1` and no `!!`, so a null pendingPaths hides rename instead of
        // throwing, and two or more selected entries also hide it.
        MainActivity.getInstance()?.getMenu()?.findItem(R.id.rename)?.isVisible =
            FilesAdapter.instance?.pendingPaths?.size == 1

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.create_archive)?.isVisible =
            FilesAdapter.instance?.pendingPaths?.size!! > 0

        // cancel_select is hidden on every call, whatever the selection holds.
        MainActivity.getInstance()?.getMenu()?.findItem(R.id.cancel_select)?.isVisible = false

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.hidden)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.search)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.sort_mode)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.folders_first)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0

        MainActivity.getInstance()?.getMenu()?.findItem(R.id.properties_menu)?.isVisible =
            FilesAdapter.instance?.filesList?.size!! > 0
    }
}

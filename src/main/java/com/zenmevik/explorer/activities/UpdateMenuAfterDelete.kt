/*
 * Updates the favourites view's menu after a delete. After a 50 ms pause, the other view-mode
 * toggle, search, clear_fav, selection, selectAll and show_extension track whether the adapter's
 * favourites list still has entries, while home stays shown. Nothing happens when
 * MainActivity.instance or its menu is absent.
 */
package com.zenmevik.explorer.activities

import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import kotlinx.coroutines.delay

@Suppress("RedundantSuspendModifier")
internal suspend fun updateMenuAfterDelete()
{
    // Waits 50 ms before reading the menu and favourites list, so the caller must run it in a
    // coroutine.
    delay(50)

    // Read once for the view-mode test. The menu lookups below go through MainActivity.instance
    // each time.
    val mainActivity = MainActivity.instance

    // In list view only the grid_view toggle is updated; otherwise only list_view.
    if(mainActivity != null && mainActivity.settings.getBoolean("is_list_view", false) == true)
        // apply runs only for a found item, so the !! inside is reached only when the menu has
        // that item.
        MainActivity.instance?.getMenu()?.findItem(R.id.grid_view)?.apply {

            // Requires FilesAdapter.instance and its favourites list to be non-null, or the !!
            // throws. An empty list hides the item.
            isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
        }

    else
        MainActivity.instance?.getMenu()?.findItem(R.id.list_view)?.apply {

            isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
        }

    MainActivity.instance?.getMenu()?.findItem(R.id.search)?.apply {

        isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
    }

    // Home stays visible whether or not favourites remain.
    MainActivity.instance?.getMenu()?.findItem(R.id.home)?.apply {

        isVisible = true
    }

    MainActivity.instance?.getMenu()?.findItem(R.id.clear_fav)?.apply {

        // After the last favourite is deleted, clear_fav hides; with one entry left, it stays
        // shown.
        isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
    }

    MainActivity.instance?.getMenu()?.findItem(R.id.selection)?.apply {

        isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
    }

    MainActivity.instance?.getMenu()?.findItem(R.id.selectAll)?.apply {

        isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
    }

    MainActivity.instance?.getMenu()?.findItem(R.id.show_extension)?.apply {

        isVisible = FilesAdapter.instance?.getFavList()?.size!! > 0
    }
}

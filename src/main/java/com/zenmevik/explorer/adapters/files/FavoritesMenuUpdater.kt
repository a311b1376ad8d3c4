/*
 * Resets the main screen's toolbar for the favourites view after a 50 ms pause. It sets a back
 * arrow that matches the theme, then shows or hides menu items depending on whether FilesAdapter's
 * favList has any entries. The class keeps no state of its own. Everything it reads and writes
 * lives on the MainActivity and FilesAdapter singletons, so it can only be invoked from a
 * coroutine once both exist.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.delay

class FavoritesMenuUpdater
{
    // Needs MainActivity.instance and FilesAdapter.instance, otherwise
    // the !! checks throw.
    suspend operator fun invoke()
    {
        // Short pause before the toolbar and menu are refreshed for the favourites list
        delay(50)
        // The arrow colour follows the theme: DarkTheme gets the white icon and every other theme
        // gets the black one.
        MainActivity.instance?.toolbar?.navigationIcon = MainActivity.instance?.let {
            it.getDrawable(
                when {
                    MainActivity.instance?.themeId == R.style.DarkTheme -> R.drawable.ic_arrow_back_white_24dp
                    else -> R.drawable.ic_arrow_back_black_24dp
                }
            )
        }
        // Only the toggle the layout offers is updated, and it hides once favList is empty.
        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false)!!)
            // Example: in list view with three favourites, grid_view becomes visible; with zero
            // favourites it is hidden.
            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
        else MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
        // Each item here is shown only while favList is non-empty, while home always stays
        // visible.
        MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
        // Items this method never sets, such as rename, sort_mode, hidden or the fab, keep
        // whatever state an earlier update left them in.
        MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = true
        MainActivity.instance?.menu?.findItem(R.id.clear_fav)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
        MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = FilesAdapter.instance?.favList?.size!! > 0
    }
}

/*
 * After a 50 ms pause, sets the theme's back arrow and recomputes menu visibility from
 * FilesAdapter's pathList, much like the plain file-list update. It also handles microsd_menu,
 * which is shown only while AppState.currentPath holds some text and is retitled with the
 * memory_card string on every call. MainActivity is reached through getInstance() and FilesAdapter
 * through instance. No state of its own is kept, and the call ends by putting the add icon on the
 * fab and showing it.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.delay

/**
 * Resets the toolbar for browsing a storage root: list-dependent items show only while the list has
 * a folder, rename, create_archive and cancel_select are always hidden, and home is always shown.
 */
internal suspend fun updateInternalStorageMenu() {
	// Waits 50 ms before touching the views, so this can only be called from a coroutine.
	delay(50)

	// If the activity is gone, the safe call on the left skips the whole assignment, and the
	// drawable is never loaded.
	MainActivity.getInstance()?.toolbar?.navigationIcon = MainActivity.getInstance()?.getDrawable(
		if (MainActivity.getInstance()?.themeId == R.style.DarkTheme)
			R.drawable.ic_arrow_back_white_24dp
		else
			R.drawable.ic_arrow_back_black_24dp)

	// The !! requires the activity and the adapter to exist here. Only the toggle the
	// layout offers (grid_view in list view) gets updated; the other keeps its state.
	if (MainActivity.getInstance()?.settings?.getBoolean("is_list_view", false)!!)
	{
		MainActivity.getInstance()?.menu?.findItem(R.id.grid_view)?.apply {
			// Example: a storage root with two folders leaves grid_view visible in list view,
			// while an empty root hides it.
			isVisible = FilesAdapter.instance?.pathList?.size!! > 0
		}
	}
	else
	{
		MainActivity.getInstance()?.menu?.findItem(R.id.list_view)?.apply {
			isVisible = FilesAdapter.instance?.pathList?.size!! > 0
		}
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.selection)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.selectAll)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.rename)?.apply {
		isVisible = false
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.create_archive)?.apply {
		isVisible = false
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.cancel_select)?.apply {
		isVisible = false
	}

	// Search, hidden, sort_mode, folders_first, properties_menu and show_extension use the same
	// size check, and each reads pathList again when it runs.
	MainActivity.getInstance()?.menu?.findItem(R.id.search)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.hidden)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.sort_mode)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.folders_first)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.home)?.apply {
		isVisible = true
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.properties_menu)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.show_extension)?.apply {
		isVisible = FilesAdapter.instance?.pathList?.size!! > 0
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.microsd_menu)?.apply {
		isVisible = AppState.currentPath != ""
	}

	MainActivity.getInstance()?.menu?.findItem(R.id.microsd_menu)?.apply {
		// This !! throws if the activity is missing at this point, and the title is set even when
		// the item is hidden.
		title = MainActivity.getInstance()!!.getString(R.string.memory_card)
	}

	MainActivity.getInstance()?.fab?.apply {
		setImageResource(R.drawable.ic_add_white_24dp)
	}

	// The fab is shown only after its icon is set, so it appears with the add image already in
	// place.
	MainActivity.instance?.fab?.show()
}

/*
 * Handles a long press on a row of the file list. The constructor reads shared state in AppState,
 * FileTypes, FilesAdapter and MainActivity, then picks one of three actions. In a plain folder
 * listing it puts the adapter and MainActivity into selection mode, marks the pressed row and
 * hides menu items that do not apply while selecting. When a result or recent list is showing, it
 * opens the folder that holds the pressed entry, pushes that folder onto the adapter's path list
 * and history, clears the lists and closes search. Menu visibility for the opened folder is set 50
 * ms later, in a coroutine on the main thread.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Creating an instance runs the whole long-press handling at once; the object keeps no state, and
 * position is used only inside init as an index into the adapter rows or FileTypes.searchList.
 */
class ViewHolderLongClick(position: Int) {
    init {
        // Only the first matching branch runs. Nothing happens when homePath is "/home", when
        // selection mode or a pending paste is active with no list showing, or when a list is
        // showing in dual pane mode.
        when {
            // Regular list: enter selection mode
            AppState.homePath != "/home" && (FilesAdapter.instance?.searchList == null
                    && FileTypes.searchList.isNullOrEmpty()) &&
                    !(FilesAdapter.instance?.isSelectionMode!!) &&
                    !(MainActivity.instance?.isPastePending!!) -> {
                // Selection state is set on both the adapter and MainActivity, and the pressed row
                // is marked before update() redraws the list, so it appears selected on the first
                // redraw.
                FilesAdapter.getInstance()?.setSelectMode(true)
                MainActivity.instance?.isSelectionMode = true
                FilesAdapter.getInstance()?.setSelectedPosition(position)
                // Turning selection mode on makes this first guard false, so another long press
                // while selecting does not enter selection again.
                FilesAdapter.getInstance()?.setSelectionMode(true)
                // While selecting, share is shown and the storage and extension toggles are
                // hidden.
                MainActivity.getInstance()?.getMenu()?.findItem(R.id.share)
                    ?.setVisible(true)
                MainActivity.getInstance()?.getMenu()?.findItem(R.id.microsd_menu)
                    ?.setVisible(false)
                MainActivity.getInstance()?.getMenu()
                    ?.findItem(R.id.show_extension)?.setVisible(false)
                MainActivity.instance?.toolbar?.setShowSubtitle(false)
                FilesAdapter.getInstance()?.update()
                // Scroll back to the pressed item once the list has been rebuilt
                CoroutineScope(Dispatchers.Default)
                    .launch(Dispatchers.Main) {
                        // The 50 ms delay runs on the main thread, so the scroll happens after
                        // update() has returned.
                        delay(50)
                        MainActivity.instance?.recView?.scrollToPosition(position)
                    }
                // The list/grid toggles, home and the video and document menu groups are hidden
                // for the whole time selection is active.
                MainActivity.getInstance()?.getMenu()?.findItem(R.id.list_view)
                    ?.setVisible(false)
                MainActivity.getInstance()?.getMenu()?.findItem(R.id.grid_view)
                    ?.setVisible(false)
                MainActivity.getInstance()?.getMenu()?.findItem(R.id.home)
                    ?.setVisible(false)
                MainActivity.getInstance()?.getMenu()
                    ?.setGroupVisible(R.id.group_videos, false)
                MainActivity.getInstance()?.getMenu()
                    ?.setGroupVisible(R.id.group_documents, false)
            }
            // Result list: open the folder that contains the pressed entry
            AppState.homePath != "/home" && !AppState.isDualPane &&
                    FilesAdapter.instance?.searchList != null &&
                    !FileTypes.searchList.isNullOrEmpty() -> {
                // The flag is true for the whole folder switch and false again at the end of this
                // branch, so anything that reads it during update() sees true.
                AppState.isConfirmDelete = true
                // homePath becomes the parent directory of the pressed entry. For example,
                // "/storage/emulated/0/Music/a.mp3" gives "/storage/emulated/0/Music", and the
                // toolbar title below becomes "Music".
                AppState.homePath = File(FileTypes.searchList[position]).parent!!
                FilesAdapter.getInstance()?.update(
                    File(FileTypes.searchList[position]).parentFile
                )
                // If this constructor runs on the main thread, this block cannot start until the
                // branch returns. The parent path appended to getPathList below is then already
                // counted in every size check here.
                CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                    delay(50)
                    // The menu offers the opposite layout: with is_list_view true the grid toggle
                    // is shown, otherwise the list toggle.
                    if (MainActivity.instance?.settings
                            ?.getBoolean("is_list_view", false) == true)
                        MainActivity.getInstance()?.getMenu()
                            ?.findItem(R.id.grid_view)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    else
                        MainActivity.getInstance()?.getMenu()
                            ?.findItem(R.id.list_view)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    // Items that only make sense during selection or inside search are hidden.
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.rename)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.create_archive)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.cancel_select)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.search_in_subfolders)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.search)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.hidden)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.sort_mode)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.folders_first)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.home)?.setVisible(true)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.properties_menu)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    // The storage item is shown only when AppState.currentPath is not empty.
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.microsd_menu)
                        ?.setVisible(AppState.currentPath != "")
                    // The FAB icon goes back to the add icon used in normal browsing.
                    MainActivity.instance?.fab?.setImageResource(
                        R.drawable.ic_add_white_24dp)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.selection)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.selectAll)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.show_extension)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    // The guard already required single pane, so in this branch only the favorites
                    // flag can keep the FAB hidden.
                    if(!AppState.isDualPane && !AppState.isFavoritesView)
                        MainActivity.instance?.fab?.show()
                }
                // The parent path goes into both the adapter's path list and its history, so later
                // navigation starts from the opened folder.
                FilesAdapter.getInstance()?.getPathList()
                    ?.add(File(FileTypes.searchList[position]).parent!!)
                FilesAdapter.instance?.pathHistory
                    ?.add(File(FileTypes.searchList[position]).parent!!)
                // The title is the name of the folder itself, not its full path.
                MainActivity.instance?.toolbar?.setTitle(
                    File(FileTypes.searchList[position]).parentFile?.name!!
                )
                MainActivity.instance?.toolbar?.setShowTitle(true)
                // Both lists are cleared only after every read of FileTypes.searchList[position]
                // above. Clearing earlier would make those reads index into an empty list.
                FilesAdapter.instance?.searchList = null
                // With FileTypes.searchList empty, the next long press no longer matches either
                // list branch. It falls to the selection branch, if selection and paste are
                // inactive.
                FileTypes.searchList.clear()
                // Search is closed and pull-to-refresh is enabled again for the folder view.
                MainActivity.instance?.searchView?.closeSearch()
                MainActivity.instance?.refreshLayout?.isEnabled = true
                // This ends the window opened when the flag was set at the top of the branch.
                AppState.isConfirmDelete = false
            }
            // Recent list: open the folder that contains the pressed entry
            AppState.homePath != "/home" && !AppState.isDualPane &&
                    FilesAdapter.instance?.searchList == null &&
                    !FileTypes.searchList.isNullOrEmpty() -> {
                // This guard differs from the result-list branch only in that the adapter's
                // searchList is null. The entries therefore come from FileTypes.searchList alone.
                AppState.isConfirmDelete = true
                // This matches the search branch except that favorites view is cleared here. The FAB
                // check in the delayed block therefore depends only on dual pane mode.
                AppState.homePath = File(FileTypes.searchList[position]).parent!!
                AppState.isFavoritesView = false
                // The folder of the pressed entry is loaded the same way as in the result-list
                // branch.
                FilesAdapter.getInstance()?.update(
                    File(FileTypes.searchList[position]).parentFile
                )
                // This is the same delayed menu refresh as above, with the same size checks on
                // getPathList.
                CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                    delay(50)
                    if (MainActivity.instance?.settings
                            ?.getBoolean("is_list_view", false) == true)
                        MainActivity.getInstance()?.getMenu()
                            ?.findItem(R.id.grid_view)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    else
                        MainActivity.getInstance()?.getMenu()
                            ?.findItem(R.id.list_view)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.rename)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.create_archive)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.cancel_select)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.search_in_subfolders)?.setVisible(false)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.search)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.hidden)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.sort_mode)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.folders_first)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.home)?.setVisible(true)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.properties_menu)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    // The storage item depends only on currentPath, not on the path list size.
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.microsd_menu)?.setVisible(AppState.currentPath != "")
                    MainActivity.instance?.fab?.setImageResource(
                        R.drawable.ic_add_white_24dp)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.selection)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.selectAll)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    MainActivity.getInstance()?.getMenu()
                        ?.findItem(R.id.show_extension)?.setVisible(FilesAdapter.getInstance()?.getPathList()?.size!! > 0)
                    if(!AppState.isDualPane && !AppState.isFavoritesView)
                        MainActivity.instance?.fab?.show()
                }
                // The path list and history are updated before the delayed block runs, as in the
                // result-list branch.
                FilesAdapter.getInstance()?.getPathList()
                    ?.add(File(FileTypes.searchList[position]).parent!!)
                FilesAdapter.instance?.pathHistory
                    ?.add(File(FileTypes.searchList[position]).parent!!)
                // As before, the title is the parent folder's own name.
                MainActivity.instance?.toolbar?.setTitle(
                    File(FileTypes.searchList[position]).parentFile?.name!!
                )
                MainActivity.instance?.toolbar?.setShowTitle(true)
                // The adapter's searchList is already null by this branch's guard. Clearing
                // FileTypes.searchList is what stops this branch from matching again.
                FilesAdapter.instance?.searchList = null
                FileTypes.searchList.clear()
                // The search view is closed even though this list did not come from the adapter's
                // search results.
                MainActivity.instance?.searchView?.closeSearch()
                MainActivity.instance?.refreshLayout?.isEnabled = true
                // The flag is reset last, after every folder and menu change in this branch.
                AppState.isConfirmDelete = false
            }
        }
    }
}

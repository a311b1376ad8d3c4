/*
 * Runs when a row in the file list is unchecked, doing all of its work while the object is
 * constructed. It first removes the row's entry from the adapter's index-aligned selection lists.
 * It then recomputes which options-menu items of MainActivity are visible from the remaining
 * selection and the AppState flags. When the selection has just become empty, and no paste is
 * pending (the favorites view skips that check), it leaves selection mode. In a plain folder it
 * then resets the menu and floating button, in a category view it restarts that category's loading
 * task, and in the favorites view it rebuilds the adapter from the stored favorites. Shared state
 * is read and written through FilesAdapter.getInstance(), MainActivity.getInstance() and AppState,
 * and many calls use !!, so both instances and their lists must exist.
 */
package com.zenmevik.explorer.adapters.files

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.tasks.GetAPKTask
import com.zenmevik.explorer.tasks.GetArchiveTask
import com.zenmevik.explorer.tasks.GetAudioTask
import com.zenmevik.explorer.tasks.GetDocumentsTask
import com.zenmevik.explorer.tasks.GetImagesTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.tasks.GetVideosTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * itemView is the row being unchecked, and the text of its R.id.textView_recycler is the name
 * matched against the selection; adapterPosition is used only for FileTypes.sizeList. It touches
 * views and the menu, so construct it on the main thread.
 */
class FileSelectionMenuUpdater(private var itemView: View, adapterPosition: Int)
{
    init {

        // Runs before the name lookup, so the entry is dropped from sizeList even when no pending
        // name matches the row.
        FileTypes.sizeList.remove(adapterPosition)

        // Drop the unchecked item from the selection lists
        if(!FilesAdapter.getInstance()?.pendingPaths?.isNullOrEmpty()!!) {

            // The loop works by index because the same index is removed from several lists. Its
            // range is fixed from the lastIndex at loop start, and the !! above throws if there is
            // no adapter instance.
            for(index in 0..FilesAdapter.getInstance()?.pendingPaths?.lastIndex!!) {

                val pendingName = FilesAdapter.getInstance()?.pendingPaths!![index]

                // The pending name must equal the displayed name, with or without its extension
                // (the row hides it when is_show_extension is off). For example, the name "a.txt"
                // matches "a.txt" but not "ba.txt".
                val shownName = itemView.findViewById<TextView>(R.id.textView_recycler).text.toString()
                if(pendingName == shownName || File(pendingName).nameWithoutExtension == shownName) {

                    // pendingPaths and cachedPaths are kept index-aligned by removing the same
                    // index from both. Example: with pendingPaths [a, b, c] and a match at 1, both
                    // lists lose their second entry.
                    FilesAdapter.getInstance()?.pendingPaths?.removeAt(index)
                    FilesAdapter.getInstance()?.cachedPaths?.removeAt(index)

                    // The starred lists are trimmed only in a real folder, meaning any homePath
                    // other than the category and favorites pseudo-paths listed here; in those
                    // views they are left as they are.
                    if(AppState.homePath != "/home" && AppState.homePath != "/images"
                        && AppState.homePath != "/videos"
                        && AppState.homePath != "/audio"
                        && AppState.homePath != "/documents"
                        && AppState.homePath != "/archives"
                        && AppState.homePath != "/apk"
                        && AppState.homePath != "/recent_files"
                        && AppState.homePath != "/fav"
                    ){
                        // In folder views starredPaths and starredNames are indexed like
                        // pendingPaths, so each must have an entry at this index too.
                        FilesAdapter.getInstance()?.starredPaths?.removeAt(index)
                        FilesAdapter.getInstance()?.starredNames?.removeAt(index)
                    }

                    // The loop stops at the first match, so a duplicated name removes only one
                    // entry. Continuing past removeAt would also read the old last index of a list
                    // that is now one shorter.
                    break
                }
            }
        }

        // In dual pane the Add to favorites item is left with whatever visibility it already had.
        if(!AppState.isDualPane) {

            // A single remaining cached path is judged on its own; any other count, zero included,
            // goes to this branch.
            if(FilesAdapter.getInstance()?.cachedPaths?.size!! != 1) {

                // Example: cachedPaths [folder, notes.txt] with two pending names gives hasFile
                // true, so the item shows. If only folders remain, or only one name is pending, it
                // hides, and an empty list gives false.
                val hasFile = FilesAdapter.getInstance()?.cachedPaths!!.any {
                    File(it).isFile
                }

                MainActivity.getInstance()?.menu?.findItem(
                    R.id.addToFavorites
                )?.isVisible = FilesAdapter.getInstance()?.pendingPaths?.size!! > 1 && hasFile
            } else {
                // With exactly one cached path the item shows only if that path is an existing
                // regular file; File.isFile is false for folders and missing paths.
                MainActivity.getInstance()?.menu?.findItem(
                    R.id.addToFavorites
                )?.isVisible = File(FilesAdapter.getInstance()?.cachedPaths!![0]).isFile
            }
        }

        // Unpack to follows the pane mode alone, whatever is selected.
        MainActivity.getInstance()?.menu?.findItem(R.id.unpack_to)
            ?.isVisible = AppState.isDualPane

        // Create archive needs at least one remaining selection and single pane. The !! throws if
        // there is no adapter or pendingPaths is null.
        MainActivity.getInstance()?.menu?.findItem(R.id.create_archive)?.isVisible =
            FilesAdapter.getInstance()?.pendingPaths?.size!! > 0
                    && !AppState.isDualPane

        // Rename needs exactly one selection, single pane and no favorites view; a null list
        // compares unequal to 1, which hides the item.
        MainActivity.getInstance()?.menu?.findItem(R.id.rename)?.isVisible =
            FilesAdapter.getInstance()?.pendingPaths?.size == 1
                    && !AppState.isDualPane
                    && !AppState.isFavoritesView

        // The follow-up is chosen by homePath. This first branch handles real folders, each
        // else-if handles one category pseudo-path, and the final else handles the rest.
        if(AppState.homePath != "/home" && AppState.homePath != "/images"
            && AppState.homePath != "/videos"
            && AppState.homePath != "/audio"
            && AppState.homePath != "/documents"
            && AppState.homePath != "/archives"
            && AppState.homePath != "/apk"
            && AppState.homePath != "/recent_files"
            && AppState.homePath != "/fav"
        ) {
            // In a real folder Properties follows whether the listing has entries, even while
            // other items stay selected.
            MainActivity.getInstance()?.menu?.findItem(
                R.id.properties_menu
            )?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0

            // Selection mode is left only when this uncheck removed the last selected item;
            // otherwise the selection-state menu is kept.
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {

                    // While a paste is pending, selection mode is kept. The !! throws if there is
                    // no MainActivity instance.
                    if(!MainActivity.getInstance()?.isPastePending!!)
                    {
                        MainActivity.getInstance()?.let { mainActivity ->

                            if(mainActivity.settings?.getBoolean("is_list_view", false) == true) {
                                // Only the toggle to the other layout is offered: Grid view while
                                // the list layout is on, List view otherwise, and only when the
                                // folder has entries.
                                mainActivity.menu?.findItem(R.id.grid_view)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            } else {
                                mainActivity.menu?.findItem(R.id.list_view)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            }

                            // Selection state is cleared both on the activity and on the adapter,
                            // and the adapter's selected position is reset to
                            // RecyclerView.NO_POSITION.
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            // Pull to refresh is re-enabled now that selection mode has ended.
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.selection)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.selectAll)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.properties_menu)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.addToFavorites)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.hidden)?.isVisible = true
                            // Search, sort, folders-first and extension items need a non-empty
                            // folder to act on, so they show only when filesList has entries.
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            mainActivity.menu?.findItem(R.id.sort_mode)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            mainActivity.menu?.findItem(R.id.folders_first)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            mainActivity.menu?.findItem(R.id.show_extension)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.unpack_to)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.microsd_menu)?.isVisible = AppState.currentPath != ""
                            // Copy and cut flags can be cleared here because this block is reached
                            // only when isPastePending is false.
                            mainActivity.isCopyPending = false
                            mainActivity.isCutPending = false
                            // update() runs after the adapter's selection flags were cleared, so
                            // what it refreshes sees selection mode off.
                            FilesAdapter.getInstance()?.update()
                            // The button is hidden in both layouts. Only single pane shows it
                            // again below with the add icon, so in dual pane it stays hidden.
                            mainActivity.fab?.hide()

                            if(!AppState.isDualPane) {
                                mainActivity.fab?.setImageResource(R.drawable.ic_add_white_24dp)
                                AppState.multiSelect = false
                                AppState.selectMode = false
                                AppState.selectAll = false
                                // The button reappears only after the AppState selection flags
                                // have been reset.
                                mainActivity.fab?.show()
                            }
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/images") {
            // Each category branch repeats the same selection reset as the folder branch, changes
            // fewer menu items and then starts that category's loading task.
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            // Search is shown only when neither a copy nor a cut is pending.
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false
                            // Of the category branches, only images shows the floating button
                            // here.
                            mainActivity.fab?.show()
                            // The variant is chosen by all images first, then photos, then
                            // screenshots. If none of these is set, no task is started.
                            if(AppState.isAllImages) GetImagesTask()
                            else if(AppState.isCameraImages) GetImagesTask(false, camera = true)
                            else if(AppState.isScreenshots) GetImagesTask(false, screenshots = true)
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/videos") {
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false

                            // The variant follows the checked menu item, All videos before Camera
                            // videos; with neither checked, no task starts. Each !! throws if the
                            // menu or item is missing.
                            if(mainActivity.menu?.findItem(R.id.all_videos)?.isChecked!!) {
                                GetVideosTask()
                            } else if(mainActivity.menu?.findItem(R.id.camera_videos)?.isChecked!!) {
                                GetVideosTask(false, scanCamera = true)
                            }
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/audio") {
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false

                            // Audio has no variants, so GetAudioTask is started with no options.
                            GetAudioTask()
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/documents") {
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false
                            FilesAdapter.getInstance()?.update()
                            // The document filter group is shown again before a variant is picked.
                            mainActivity.menu?.setGroupVisible(R.id.group_documents, true)
                            // The first checked filter wins, in the order all, text, HTML, XML,
                            // Word, spreadsheets, PDF, presentations; if none is checked, no task
                            // starts. A later item is read only when all earlier ones are
                            // unchecked, and each !! throws if its item is missing.
                            if(mainActivity.menu?.findItem(R.id.all_doc)?.isChecked!!) GetDocumentsTask()
                            else if(mainActivity.menu?.findItem(R.id.text_files)?.isChecked!!) {
                                GetDocumentsTask(false, includeText = true)
                            }
                            else if(mainActivity.menu?.findItem(R.id.html_files)?.isChecked!!) {
                                GetDocumentsTask(false, includeWeb = true)
                            }
                            else if(mainActivity.menu?.findItem(R.id.xml_files)?.isChecked!!) {
                                GetDocumentsTask(false, includeXml = true)
                            }
                            else if(mainActivity.menu?.findItem(R.id.word_files)?.isChecked!!) {
                                GetDocumentsTask(false, includeWord = true)
                            }
                            else if(mainActivity.menu?.findItem(R.id.excel_files)?.isChecked!!) {
                                GetDocumentsTask(false, includeSpreadsheets = true)
                            }
                            else if(mainActivity.menu?.findItem(R.id.pdf_files)?.isChecked!!) {
                                GetDocumentsTask(false, includePdf = true)
                            }
                            else if(mainActivity.menu?.findItem(R.id.powerpoint_files)?.isChecked!!) {
                                GetDocumentsTask(false, includePresentations = true)
                            }
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/archives") {
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false
                            FilesAdapter.getInstance()?.update()

                            // Archives, like APK and recent files below, has no variants, so one
                            // task is started after update().
                            GetArchiveTask()
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/apk") {
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false
                            FilesAdapter.getInstance()?.update()

                            GetAPKTask()
                        }
                    }
                }
            }
        } else if(AppState.homePath == "/recent_files") {
            FilesAdapter.getInstance()?.let { filesAdapter ->
                if(filesAdapter.pendingPaths?.size == 0) {
                    if(!MainActivity.getInstance()?.isPastePending!!) {
                        MainActivity.getInstance()?.let { mainActivity ->
                            mainActivity.isSelectionMode = false
                            FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                            FilesAdapter.getInstance()?.setSelectMode(false)
                            FilesAdapter.getInstance()?.setSelectingAll(false)
                            FilesAdapter.getInstance()?.setAllSelected(false)
                            FilesAdapter.instance?.isSelectionMode = false
                            mainActivity.refreshLayout?.isEnabled = true
                            mainActivity.menu?.findItem(R.id.cancel_select)?.isVisible = false
                            mainActivity.menu?.findItem(R.id.search)?.isVisible = !mainActivity.isCopyPending
                                    && !mainActivity.isCutPending
                            mainActivity.menu?.findItem(R.id.home)?.isVisible = true
                            mainActivity.menu?.findItem(R.id.share)?.isVisible = false
                            FilesAdapter.getInstance()?.update()
                            GetRecentFilesTask()
                        }
                    }
                }
            }
        } else {
            // Reached for "/home", "/fav" and any path not listed above. Work is done here only
            // during a favorites view.
            if(AppState.isFavoritesView) {
                // In the favorites view an emptied selection rebuilds the list from the stored
                // favorites instead of updating the current adapter.
                FilesAdapter.getInstance()?.let { filesAdapter ->
                    if(filesAdapter.pendingPaths?.size == 0) {
                        // The selection flags are cleared directly, with no paste check, unlike
                        // the branches above.
                        MainActivity.getInstance()?.isSelectionMode = false
                        FilesAdapter.getInstance()?.setSelectedPosition(RecyclerView.NO_POSITION)
                        FilesAdapter.getInstance()?.setSelectMode(false)
                        FilesAdapter.getInstance()?.setSelectingAll(false)
                        FilesAdapter.getInstance()?.setAllSelected(false)
                        FilesAdapter.instance?.isSelectionMode = false
                        MainActivity.getInstance()?.refreshLayout?.isEnabled = true
                        // Reload the favorites list
                        AppState.homePath = "/fav"
                        // Setting homePath "/fav" together with isFavoritesView sends later calls
                        // through this branch again.
                        AppState.isFavoritesView = true
                        // A new adapter is built from loadFavorites(). The !! throws if there is
                        // no MainActivity instance.
                        MainActivity.instance?.recAdapter =
                            FilesAdapter(MainActivity.instance?.loadFavorites()!!)
                        // The title comes from R.string.favorites; the getInstance()!! throws if
                        // there is no activity.
                        MainActivity.getInstance()?.toolbar?.title =
                            MainActivity.getInstance()!!.getString(R.string.favorites)
                        // Stable ids are set before the adapter is attached to the RecyclerView,
                        // because RecyclerView rejects this change once an adapter has observers.
                        MainActivity.getInstance()?.recAdapter?.setHasStableIds(true)
                        MainActivity.getInstance()?.recView?.adapter = MainActivity.getInstance()?.recAdapter
                        // The launch uses Dispatchers.Main, so the menu changes after the delay
                        // run on the UI thread; the Default scope only creates the job.
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {

                            // Give the new adapter time to load before updating the menu
                            delay(50)

                            // Without a menu nothing here runs. The filesList checks use !!, so a
                            // missing adapter throws inside the coroutine.
                            MainActivity.getInstance()?.menu?.let { menu ->

                                if(MainActivity.getInstance()?.settings?.getBoolean(
                                        "is_list_view",
                                        false
                                    ) == true) {
                                    menu.findItem(R.id.grid_view)?.isVisible =
                                        FilesAdapter.getInstance()?.filesList?.size!! > 0
                                } else {
                                    menu.findItem(R.id.list_view)?.isVisible =
                                        FilesAdapter.getInstance()?.filesList?.size!! > 0
                                }

                                menu.findItem(
                                    R.id.search
                                )?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                                menu.findItem(R.id.home)?.isVisible = true
                                menu.findItem(
                                    R.id.clear_fav
                                )?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                                // Items that act on a selection are hidden because the selection
                                // is now empty.
                                menu.findItem(R.id.remove_from_favorites)?.isVisible = false
                                menu.findItem(R.id.properties_menu)?.isVisible = false
                                menu.findItem(R.id.share)?.isVisible = false
                                menu.findItem(R.id.cancel_select)?.isVisible = false
                                menu.findItem(R.id.show_extension)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                                menu.findItem(R.id.selection)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                                menu.findItem(R.id.selectAll)?.isVisible = FilesAdapter.getInstance()?.filesList?.size!! > 0
                            }
                        }
                    }
                }

                // This is evaluated on every call in the favorites view branch, whether or not the
                // selection emptied. With isFavoritesView set, as it is on entering this branch, the
                // item ends up hidden.
                MainActivity.getInstance()?.menu?.findItem(R.id.sort_mode)?.isVisible =
                    FilesAdapter.getInstance()?.cachedPaths?.size!! == 0
                            && !AppState.isFavoritesView
                            && AppState.homePath != "/recent_files"
            }
        }
    }
}

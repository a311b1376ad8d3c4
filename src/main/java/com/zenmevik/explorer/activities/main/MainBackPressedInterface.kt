/*
 * Handles the back action on the main file-browser screen by reading and rewriting state shared
 * through AppState, FileTypes, MainActivity.instance and FilesAdapter.instance. backPressed first
 * decides what the press does: close an open search, end selection mode, step up one folder,
 * return to the home grid, or, on home, start the press-twice-to-exit timer. Each path resets the
 * selection and clipboard flags it touches before it reloads content. A folder reloads through
 * FilesAdapter.update, and the category views named by homePath values such as "/images" reload
 * through their Get*Task. Menu items whose visibility depends on recAdapter.filesList are often
 * set in a coroutine on the main thread after a 50 ms delay, and MainActivity.instance with its
 * menu must already exist when this runs.
 */
package com.zenmevik.explorer.activities.main

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.AppState.currentPath
import com.zenmevik.explorer.AppState.homePath
import com.zenmevik.explorer.AppState.isScreenshots
import com.zenmevik.explorer.AppState.isAllImages
import com.zenmevik.explorer.AppState.isSearching
import com.zenmevik.explorer.AppState.isCameraImages
import com.zenmevik.explorer.FileTypes.sizeList
import com.zenmevik.explorer.tasks.GetAPKTask
import com.zenmevik.explorer.tasks.GetArchiveTask
import com.zenmevik.explorer.tasks.GetAudioTask
import com.zenmevik.explorer.tasks.GetDocumentsTask
import com.zenmevik.explorer.tasks.GetHomeTask
import com.zenmevik.explorer.tasks.GetImagesTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.tasks.GetVideosTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Supplies backPressed as a default method, so any class that implements the interface gets this
 * behavior without an override; the interface holds no state of its own and works only through the
 * static instances, AppState and FileTypes.
 */
interface MainBackPressedInterface {
    /**
     * Several branches return early after they update the menu, so code added at the end of this
     * method does not run on every back press; the home reset near the bottom is reached only by
     * falling out of the navigation checks.
     */
    fun backPressed() {
        // The !! makes the handler throw if MainActivity.instance is null; context and the later
        // MainActivity.instance calls refer to the same activity as long as instance is not
        // reassigned during the handler.
        val context = MainActivity.instance!!
        val menu = context.menu
        // No branch below sets unpack_to or create_archive back to visible, so after any back
        // press both archive actions stay hidden.
        menu.findItem(R.id.unpack_to).isVisible = false
        menu.findItem(R.id.create_archive).isVisible = false
        // sizeList lives in FileTypes and is emptied on every press, including presses that return
        // a few lines later with nothing else changed.
        sizeList.clear()
        // The navigation path below runs only when the search view is closed and searchList is
        // null. An open search or a shown result list takes the final else. That branch closes the
        // search and reloads the current view.
        if (FilesAdapter.instance?.searchList == null && !context.searchView.isSearchOpen) {
            if (!context.searchView.isSearchOpen) {
                // Net effect of this chain: the back press is swallowed only when a paste is
                // pending and pathHistory holds at most one entry. Without a paste the handler
                // always goes on, even with an empty history. The !! throws if
                // FilesAdapter.instance is null.
                if ((!context.isPastePending && FilesAdapter.instance?.pathHistory?.size!! > 0)
                    || (context.isPastePending && FilesAdapter.instance?.pathHistory?.size!! > 1)
                ) {
                } else if (context.isPastePending) {
                    // Example: with a paste pending and a pathHistory of size 1, the size > 1 test
                    // fails and the press ends here, so the cached, pending and starred lists
                    // below keep their contents.
                    return
                } else if (FilesAdapter.instance?.pathHistory?.size!! == 0) {
                } else {
                    return
                }
                // From here on the selection is reset: cachedPaths and pendingPaths are emptied
                // and the selected position is set to -1, the value that every reset path in this
                // handler passes.
                FilesAdapter.instance?.cachedPaths?.clear()
                FilesAdapter.instance?.pendingPaths?.clear()
                FilesAdapter.instance?.setSelectedPosition(-1)
                // Starred entries are kept while a paste is pending and cleared otherwise.
                if (!context.isPastePending) {
                    FilesAdapter.instance?.starredPaths?.clear()
                    FilesAdapter.instance?.starredNames?.clear()
                }
                FilesAdapter.instance?.setSelectMode(false)
                FilesAdapter.instance?.setSelectingAll(false)
                FilesAdapter.instance?.setAllSelected(false)
                FilesAdapter.instance?.setSelectionMode(false)
                menu.findItem(R.id.share)?.isVisible = false
                // The microSD item's visibility follows currentPath alone: any non-empty value
                // shows it, and "" hides it.
                menu.findItem(R.id.microsd_menu).isVisible = currentPath != ""
                // The home item appears only away from "/home" and when no copy mode, cut mode
                // or search is active.
                menu.findItem(R.id.home)?.isVisible = homePath != "/home"
                        && !MainActivity.instance?.isCopyPending!!
                        && !MainActivity.instance?.isCutPending!! && !isSearching
                context.refreshLayout.isEnabled = true
                // Selection mode on the activity is the first case checked. The press ends the
                // selection, clears the copy and cut flags and the cached, pending and starred
                // lists, then reloads the current view instead of moving up a folder.
                if (context.isSelectionMode) {
                    context.isSelectionMode = false
                    // Ending selection mode also cancels a pending copy or cut, but isPastePending
                    // keeps its value in this branch.
                    MainActivity.instance?.isCopyPending = false
                    MainActivity.instance?.isCutPending = false
                    context.isSelectionMode = false
                    FilesAdapter.instance?.setSelectedPosition(-1)
                    FilesAdapter.instance?.setSelectMode(false)
                    FilesAdapter.instance?.setSelectionMode(false)
                    FilesAdapter.instance?.setSelectingAll(false)
                    FilesAdapter.instance?.setAllSelected(false)
                    context.refreshLayout.isEnabled = true
                    FilesAdapter.instance?.cachedPaths?.clear()
                    FilesAdapter.instance?.pendingPaths?.clear()
                    FilesAdapter.instance?.starredPaths?.clear()
                    FilesAdapter.instance?.starredNames?.clear()
                    sizeList.clear()
                    context.menu.findItem(R.id.rename).isVisible = false
                    context.menu.findItem(R.id.create_archive).isVisible = false
                    context.menu.findItem(R.id.unpack_to).isVisible = false
                    // The FAB is hidden first and shown again below only for folder views outside
                    // dual pane, with its icon set to the add drawable.
                    context.fab.hide()
                    // homePath holds either a folder path or one of nine fixed names, from "/home"
                    // to "/fav", that the branches below treat as the home grid and category
                    // views; this test, repeated across the handler, picks the folder case.
                    if (homePath != "/home"
                        && homePath != "/images"
                        && homePath != "/videos"
                        && homePath != "/audio"
                        && homePath != "/documents"
                        && homePath != "/archives"
                        && homePath != "/apk"
                        && homePath != "/recent_files"
                        && homePath != "/fav"
                    ) {
                        if (!AppState.isDualPane) {
                            context.fab.setImageResource(R.drawable.ic_add_white_24dp)
                            context.fab.show()
                            // In this branch the AppState selection flags are reset only for a
                            // folder view in single pane; in dual pane or a category view they
                            // keep their values.
                            AppState.multiSelect = false
                            AppState.selectMode = false
                            AppState.selectAll = false
                        }
                    }
                    menu.findItem(R.id.properties_menu)?.isVisible = true
                    // When cachedPaths still holds entries the toolbar shows their count, so three
                    // entries give the title "3"; otherwise the title is picked from the root
                    // folder that homePath names.
                    if (FilesAdapter.instance?.cachedPaths?.size!! > 0) {
                        context.toolbar.title = FilesAdapter.instance?.cachedPaths?.size.toString()
                    }
                    else if (FilesAdapter.instance?.cachedPaths?.size!! == 0) {
                        // Each known root gets a fixed string while pathHistory has one entry;
                        // deeper in, the last pathHistory entry becomes the title. Example: with
                        // homePath equal to the external storage directory and two history
                        // entries, the second entry is shown.
                        if (homePath == Environment.getExternalStorageDirectory().absolutePath) {
                            if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                context.toolbar.title = context.getString(R.string.sdcard)
                            }
                            else {
                                context.toolbar.title =
                                        FilesAdapter.instance?.pathHistory!![
                                                FilesAdapter.instance?.pathHistory?.lastIndex!!]
                            }
                        }
                        else if (homePath == currentPath) {
                            if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                context.toolbar.title = context.getString(R.string.memory_card)
                            }
                            else {
                                context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                        FilesAdapter.instance?.pathHistory?.lastIndex!!]
                            }
                        }
                        else if (homePath ==
                                Environment.getExternalStoragePublicDirectory(Environment.
                                DIRECTORY_DOWNLOADS).absolutePath) {
                            if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                context.toolbar.title = context.getString(R.string.downloads)
                            }
                            else {
                                context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                        FilesAdapter.instance?.pathHistory?.lastIndex!!]
                            }
                        } else if (homePath ==
                                (Environment.getExternalStorageDirectory().absolutePath
                                        + "/Bluetooth")) {
                            if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                context.toolbar.title = MainActivity.instance!!.getString(R.string.bluetooth)
                            }
                            else {
                                context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                        FilesAdapter.instance?.pathHistory?.lastIndex!!]
                            }
                        }
                        else if (AppState.isDualPane) context.toolbar.title = MainActivity.rootTitle
                    }
                    // This second copy of the nine-name test picks what to reload: a folder
                    // through FilesAdapter.update, a category through its task, or favorites
                    // through loadFavorites.
                    if (homePath != "/home"
                        && homePath != "/images"
                        && homePath != "/videos"
                        && homePath != "/audio"
                        && homePath != "/documents"
                        && homePath != "/archives"
                        && homePath != "/apk"
                        && homePath != "/recent_files"
                        && homePath != "/fav"
                    ) {
                        // This code leaves pathList and pathHistory unchanged and only reloads the
                        // folder at the last index of pathList.
                        FilesAdapter.instance?.update(File(FilesAdapter.instance?.pathList!![
                                FilesAdapter.instance?.pathList?.lastIndex!!]))
                        // The block runs on the main thread at least 50 ms later and reads
                        // recAdapter.filesList as it stands then; an empty list hides the layout,
                        // search, properties, sort and extension items.
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                            delay(50)
                            // The layout item offered is grid_view when is_list_view is true and
                            // list_view otherwise, with a missing key counting as false; only one
                            // of the two is touched, so the other keeps its earlier visibility.
                            if (context.settings.getBoolean("is_list_view", false)) {
                                context.menu.findItem(R.id.grid_view).isVisible =
                                        context.recAdapter.filesList.size > 0
                            } else {
                                context.menu.findItem(R.id.list_view).isVisible =
                                        context.recAdapter.filesList.size > 0
                            }
                            // selection, selectAll, hidden and folders_first are shown whatever
                            // the list size, unlike search, properties, sort_mode and
                            // show_extension, which need at least one file.
                            menu.findItem(R.id.selection)?.isVisible = true
                            menu.findItem(R.id.selectAll)?.isVisible = true
                            menu.findItem(R.id.create_archive).isVisible = false
                            menu.findItem(R.id.cancel_select).isVisible = false
                            menu.findItem(R.id.hidden).isVisible = true
                            menu.findItem(R.id.folders_first).isVisible = true
                            menu.findItem(R.id.search).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.properties_menu).isVisible =
                                    context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.share).isVisible = false
                            // This shows home without conditions once the delay ends, which
                            // overrides the copy, cut and search test applied to the same item
                            // above.
                            menu.findItem(R.id.home).isVisible = true
                            menu.findItem(R.id.microsd_menu).isVisible = currentPath != ""
                            menu.findItem(R.id.addToFavorites)?.isVisible = false
                            menu.findItem(R.id.sort_mode)?.isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.show_extension).isVisible =
                                    context.recAdapter.filesList.size > 0
                        }
                    } else if (homePath == "/images") {
                        // One image mode is chosen, and all images take priority. If none of the
                        // three flags is set, nothing is reloaded.
                        if (isAllImages) GetImagesTask()
                        else if (isCameraImages) GetImagesTask(false, true)
                        else if (isScreenshots) GetImagesTask(false, screenshots = true)
                    } else if (homePath == "/videos") {
                        // The video filter group is shown again, and GetVideosTask runs for
                        // whichever of all_videos or camera_videos is checked, with all_videos
                        // tried first; if neither is checked, nothing is loaded.
                        menu.setGroupVisible(R.id.group_videos, true)
                        if (menu.findItem(R.id.all_videos).isChecked) GetVideosTask()
                        else if (menu.findItem(R.id.camera_videos).isChecked) GetVideosTask(false, true)
                    } else if (homePath == "/audio") {
                        // Audio, archive, APK and recent-file views have no filter; each is
                        // reloaded by creating its task with no arguments, and the created object
                        // is not kept.
                        GetAudioTask()
                    } else if (homePath == "/documents") {
                        // The document filters are tried in menu order from all_doc to
                        // powerpoint_files, and the first checked one picks the GetDocumentsTask
                        // flags; every filtered call passes false first, while the all_doc call
                        // uses the defaults.
                        menu.setGroupVisible(R.id.group_documents, true)
                        if (menu.findItem(R.id.all_doc).isChecked) GetDocumentsTask()
                        else if (menu.findItem(R.id.text_files).isChecked) GetDocumentsTask(false, true)
                        else if (menu.findItem(R.id.html_files).isChecked) GetDocumentsTask(false, includeWeb = true)
                        else if (menu.findItem(R.id.xml_files).isChecked) GetDocumentsTask(false, includeXml = true)
                        else if (menu.findItem(R.id.word_files).isChecked) GetDocumentsTask(false, includeWord = true)
                        else if (menu.findItem(R.id.excel_files).isChecked) GetDocumentsTask(false, includeSpreadsheets = true)
                        else if (menu.findItem(R.id.pdf_files).isChecked) GetDocumentsTask(false, includePdf = true)
                        else if (menu.findItem(R.id.powerpoint_files).isChecked)
                            GetDocumentsTask(false, includePresentations = true)
                    } else if (homePath == "/archives") {
                        GetArchiveTask()
                    } else if (homePath == "/apk") {
                        GetAPKTask()
                    } else if (homePath == "/recent_files") {
                        GetRecentFilesTask()
                    } else if (AppState.isFavoritesView) {
                        FilesAdapter.instance?.favList?.clear()
                        homePath = "/fav"
                        AppState.isFavoritesView = true
                        // favList is cleared, the list is rebuilt by loadFavorites, and a new
                        // FilesAdapter is made from it; setHasStableIds is called on that fresh
                        // adapter, which RecyclerView allows only while the adapter has no
                        // registered observers.
                        val list = context.loadFavorites()
                        context.filesAdapter = FilesAdapter(list)
                        context.toolbar.title = context.getString(R.string.favorites)
                        context.filesAdapter.setHasStableIds(true)
                        context.recView.adapter = context.recAdapter
                        // After the delay, clear_fav, search, selection, selectAll and
                        // show_extension are shown only for a non-empty list, while
                        // remove_from_favorites, share, properties and cancel_select are hidden.
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                            delay(50)
                            if (context.settings.getBoolean("is_list_view", false)) {
                                context.menu.findItem(R.id.grid_view).isVisible =
                                        context.recAdapter.filesList.size > 0
                            } else {
                                context.menu.findItem(R.id.list_view).isVisible =
                                        context.recAdapter.filesList.size > 0
                            }
                            menu.findItem(R.id.search).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.home).isVisible = true
                            menu.findItem(R.id.clear_fav).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.remove_from_favorites).isVisible = false
                            menu.findItem(R.id.share).isVisible = false
                            menu.findItem(R.id.properties_menu).isVisible = false
                            menu.findItem(R.id.cancel_select).isVisible = false
                            menu.findItem(R.id.clear_fav).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.selection).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.selectAll).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.show_extension).isVisible =
                                    context.recAdapter.filesList.size > 0
                        }
                    }
                } else if (FilesAdapter.instance?.isSearchResult!!) {
                    if (!AppState.isFavoritesView) {
                        FilesAdapter.instance?.setSelectingAll(false)
                        FilesAdapter.instance?.setAllSelected(false)
                        FilesAdapter.instance?.setSelectionMode(false)
                        menu.findItem(R.id.selection).isVisible = true
                        menu.findItem(R.id.selectAll)?.isVisible = true
                        menu.findItem(R.id.show_extension).isVisible = true
                        menu.findItem(R.id.rename).isVisible = false
                        menu.findItem(R.id.create_archive).isVisible = false
                        menu.findItem(R.id.cancel_select).isVisible = false
                        menu.findItem(R.id.hidden).isVisible = true
                        menu.findItem(R.id.folders_first).isVisible = true
                        menu.findItem(R.id.search).isVisible = false
                        menu.findItem(R.id.sort_mode).isVisible = true
                        FilesAdapter.instance?.update(File(FilesAdapter.instance?.pathList!![
                                FilesAdapter.instance?.pathList?.lastIndex!!]))
                    } else {
                        FilesAdapter.instance?.favList?.clear()
                        homePath = "/fav"
                        AppState.isFavoritesView = true
                        val list = context.loadFavorites()
                        context.filesAdapter = FilesAdapter(list)
                        context.toolbar.title = context.getString(R.string.favorites)
                        context.filesAdapter.setHasStableIds(true)
                        context.recView.adapter = context.recAdapter
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                            delay(50)
                            if (context.settings.getBoolean("is_list_view", false)) {
                                context.menu.findItem(R.id.grid_view).isVisible =
                                        context.recAdapter.filesList.size > 0
                            } else {
                                context.menu.findItem(R.id.list_view).isVisible =
                                        context.recAdapter.filesList.size > 0
                            }
                            menu.findItem(R.id.search).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.home).isVisible = true
                            menu.findItem(R.id.clear_fav).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.remove_from_favorites).isVisible = false
                            menu.findItem(R.id.share).isVisible = false
                            menu.findItem(R.id.properties_menu).isVisible = false
                            menu.findItem(R.id.selection).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.selectAll).isVisible = context.recAdapter.filesList.size > 0
                            menu.findItem(R.id.show_extension).isVisible =
                                    context.recAdapter.filesList.size > 0
                            // Unlike the other favorites reloads in this handler, this one also
                            // calls update() on the new adapter once the delay has passed.
                            context.filesAdapter.update()
                        }
                    }
                } else {
                    // Navigation up starts only when pathList has other than one entry or a search
                    // is running, and homePath is "/home" or a folder. Example: a folder view with
                    // a pathList of size 2 steps back one level, while size 1, or any category
                    // view, drops to the home reset below.
                    if ((FilesAdapter.instance?.pathList?.size!! != 1 || isSearching)
                        && homePath != "/images"
                        && homePath != "/videos"
                        && homePath != "/audio"
                        && homePath != "/archives"
                        && homePath != "/documents"
                        && homePath != "/apk"
                        && homePath != "/recent_files"
                        && homePath != "/fav"
                    ) {
                        // An empty pathList passes here only on the home grid; in a folder view it
                        // falls to the home reset. On home, the reset below has emptied pathList,
                        // so its size 0 passes the != 1 test above and the press reaches the exit
                        // logic.
                        if (!FilesAdapter.instance?.pathList?.isNullOrEmpty()!! || homePath == "/home") {
                            if (homePath == "/home") {
                                // A second back press within the delay closes the app
                                if (context.isBackPressedOnce) {
                                    context.finish()
                                    return
                                }
                                // The exit window is 3500 ms: after that the coroutine clears the
                                // flag, and the next press shows the toast again instead of
                                // finishing.
                                context.isBackPressedOnce = true
                                MessageToast(context, context.getString(R.string.exit_toast))
                                CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                                    delay(3500)
                                    context.isBackPressedOnce = false
                                }
                                return
                            }
                            // lastIndex != 0 holds both for two or more entries and for an empty
                            // list, whose lastIndex is -1; the pathIndex > 0 test below lets only
                            // the first case pop a level.
                            if (FilesAdapter.instance?.pathList!!.lastIndex != 0) {
                                val pathIndex = FilesAdapter.instance?.pathList?.lastIndex!!
                                val historyIndex = FilesAdapter.instance?.pathHistory?.lastIndex!!
                                if (pathIndex > 0) {
                                    // The parent is read before the two removeAt calls, and the
                                    // title comes from pathHistory at historyIndex - 1, the entry
                                    // that is last once the pop is done. Example: pathList [A,
                                    // A/B] gives pathIndex 1 and file A, and leaves [A].
                                    val file = File(FilesAdapter.instance?.pathList!![pathIndex - 1])
                                    if (!FilesAdapter.instance?.isTitleFixed!!) {
                                        context.toolbar.title =
                                                FilesAdapter.instance?.pathHistory!![historyIndex - 1]
                                    }
                                    // pathList and pathHistory lose one entry each together, so
                                    // their lengths stay equal whenever they were equal before.
                                    FilesAdapter.instance?.pathList?.removeAt(pathIndex)
                                    FilesAdapter.instance?.pathHistory?.removeAt(historyIndex)
                                    // Out of an opened archive, back in the folder it was opened from
                                    if (AppState.isDualPane && !file.path.startsWith(homePath)) {
                                        // Leaving dual pane makes homePath the first pathList
                                        // entry, so the root and title tests that follow compare
                                        // against that folder.
                                        AppState.isDualPane = false; homePath = FilesAdapter.instance?.pathList!![0]; context.fab.show() }
                                    // The parent is loaded with update(file), and update() with no
                                    // argument runs once more on the main thread after 50 ms.
                                    FilesAdapter.instance?.update(file)
                                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                                        delay(50)
                                        FilesAdapter.instance?.update()
                                    }
                                }
                            }
                            // With pathHistory non-empty the title is recomputed from the root in
                            // the same order as in the selection-mode branch. Here only the
                            // storage-root and memory-card cases honor isTitleFixed, and any other
                            // root shows MainActivity.rootTitle at depth one, in single pane too.
                            if (FilesAdapter.instance?.pathHistory?.isNotEmpty()!!) {
                                if (homePath == Environment.getExternalStorageDirectory().absolutePath) {
                                    if (!FilesAdapter.instance?.isTitleFixed!!) {
                                        if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                            context.toolbar.title = context.getString(R.string.sdcard)
                                        } else {
                                            context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                                    FilesAdapter.instance?.pathHistory?.lastIndex!!]
                                        }
                                    }
                                } else if (homePath == currentPath) {
                                    if (!FilesAdapter.instance?.isTitleFixed!!) {
                                        if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                            context.toolbar.title = context.getString(R.string.memory_card)
                                        } else {
                                            context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                                    FilesAdapter.instance?.pathHistory?.lastIndex!!]
                                        }
                                    }
                                } else if (homePath ==
                                        Environment.getExternalStoragePublicDirectory(Environment.
                                        DIRECTORY_DOWNLOADS).absolutePath) {
                                    if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                        context.toolbar.title = context.getString(R.string.downloads)
                                    } else {
                                        context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                                FilesAdapter.instance?.pathHistory?.lastIndex!!]
                                    }
                                } else if (homePath ==
                                        (Environment.getExternalStorageDirectory().absolutePath
                                                + "/Bluetooth")) {
                                    if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                        context.toolbar.title =
                                                MainActivity.instance!!.getString(R.string.bluetooth)
                                    } else {
                                        context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                                FilesAdapter.instance?.pathHistory?.lastIndex!!]
                                    }
                                } else {
                                    if (FilesAdapter.instance?.pathHistory?.size!! == 1) {
                                        context.toolbar.title = MainActivity.rootTitle
                                    } else {
                                        context.toolbar.title = FilesAdapter.instance?.pathHistory!![
                                                FilesAdapter.instance?.pathHistory?.lastIndex!!]
                                    }
                                }
                                // Menu items are refreshed only when no paste or search is
                                // running. Otherwise the handler returns with the menu unchanged.
                                if (!context.isPastePending && !isSearching) {
                                    // Here the layout item is set at once, not after a delay, so
                                    // it reads recAdapter.filesList as it is at the moment of the
                                    // press.
                                    if (context.settings.getBoolean("is_list_view", false)) {
                                        menu.findItem(R.id.grid_view).isVisible =
                                                context.recAdapter.filesList.size > 0
                                    } else {
                                        menu.findItem(R.id.list_view).isVisible =
                                                context.recAdapter.filesList.size > 0
                                    }
                                    // For a folder view the menu is rebuilt from the filesList
                                    // size and the handler stops; rename, create_archive,
                                    // cancel_select and addToFavorites are hidden regardless of
                                    // the list.
                                    if (homePath != "/home"
                                        && homePath != "/images"
                                        && homePath != "/videos"
                                        && homePath != "/audio"
                                        && homePath != "/documents"
                                        && homePath != "/archives"
                                        && homePath != "/apk"
                                        && homePath != "/recent_files"
                                        && homePath != "/fav"
                                    ) {
                                        menu.findItem(R.id.selection).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.selectAll).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.rename).isVisible = false
                                        menu.findItem(R.id.create_archive).isVisible = false
                                        menu.findItem(R.id.cancel_select).isVisible = false
                                        menu.findItem(R.id.addToFavorites).isVisible = false
                                        menu.findItem(R.id.hidden).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.folders_first).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.sort_mode).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.properties_menu).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.search).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.show_extension).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        return
                                    }
                                    // The favorites view keeps properties and cancel_select hidden
                                    // and shows clear_fav and search only for a non-empty list.
                                    if (AppState.isFavoritesView) {
                                        menu.findItem(R.id.selection)?.isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.selectAll)?.isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.cancel_select)?.isVisible = false
                                        menu.findItem(R.id.properties_menu).isVisible = false
                                        menu.findItem(R.id.clear_fav).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.search)?.isVisible =
                                                context.recAdapter.filesList.size > 0
                                        menu.findItem(R.id.show_extension).isVisible =
                                                context.recAdapter.filesList.size > 0
                                        return
                                    }
                                    // Any other view shows selection, selectAll, show_extension
                                    // and properties, and shows search and home only while neither
                                    // a copy nor a cut is pending.
                                    MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = true
                                    MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible = true
                                    MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = true
                                    MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = false
                                    MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible =
                                            !MainActivity.instance?.isCopyPending!!
                                                    && !MainActivity.instance?.isCutPending!!
                                    MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible =
                                            !MainActivity.instance?.isCopyPending!!
                                                    && !MainActivity.instance?.isCutPending!!
                                    MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true
                                    MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = false
                                    return
                                }
                            }
                            // This is reached with an empty pathHistory, or when a paste or search
                            // skipped the menu refresh; in both cases the home reset below does
                            // not run.
                            return
                        }
                    }
                    // Back to the home screen
                    AppState.isFavoritesView = false
                    isAllImages = false
                    isCameraImages = false
                    isScreenshots = false
                    // Setting homePath to "/home" and emptying pathList below means the next back
                    // press takes the exit path.
                    homePath = "/home"
                    AppState.isDualPane = false
                    AppState.isClipboard = false
                    context.recAdapter.favList.clear()
                    context.filesAdapter.starredNames.clear()
                    context.filesAdapter.starredPaths.clear()
                    // Every adapter list and the paste, copy and cut flags are cleared before
                    // prepareHome and the new adapter are set up, so the home grid starts with no
                    // path history or selection.
                    context.recAdapter.filesList.clear()
                    context.filesAdapter.pathList.clear()
                    context.filesAdapter.pathHistory.clear()
                    context.filesAdapter.cachedPaths.clear()
                    context.filesAdapter.pendingPaths.clear()
                    context.recAdapter.favList.clear()
                    context.filesAdapter.setSelectedPosition(-1)
                    context.filesAdapter.setSelectMode(false)
                    context.filesAdapter.setSelectingAll(false)
                    FilesAdapter.instance?.setAllSelected(false)
                    context.filesAdapter.setSelectionMode(false)
                    context.isPastePending = false
                    context.isCopyPending = false
                    context.isCutPending = false
                    context.refreshLayout.isEnabled = true
                    context.prepareHome()
                    // Column count depends on screen density
                    val density = context.resources.displayMetrics.density.toDouble()
                    // Worked values: density 1.0 gives 3 columns, 1.5 gives 4, and 2.0 gives 5; a
                    // value strictly between 1.44 and 1.45, such as 1.445, matches neither of the
                    // first two ranges and also gives 5.
                    val spanCount = if (density >= 0.0 && density <= 1.44) 3
                    else if (density >= 1.45 && density <= 1.94) 4 else 5
                    // The home grid uses a GridLayoutManager whatever the is_list_view setting is.
                    context.recView.layoutManager = GridLayoutManager(context, spanCount)
                    val list = context.getHomeList()
                    context.filesAdapter = FilesAdapter(list)
                    context.filesAdapter.setHasStableIds(true)
                    context.recView.adapter = context.recAdapter
                    context.toolbar.title = context.getString(R.string.app_name)
                    context.toolbar.navigationIcon = null
                    // Of the items set in this block, only settings is left visible on home;
                    // microsd_menu also has its title reset to the memory_card string.
                    menu.findItem(R.id.list_view).isVisible = false
                    menu.findItem(R.id.grid_view).isVisible = false
                    menu.findItem(R.id.selection)?.isVisible = false
                    menu.findItem(R.id.selectAll)?.isVisible = false
                    menu.findItem(R.id.rename)?.isVisible = false
                    menu.findItem(R.id.create_archive).isVisible = false
                    menu.findItem(R.id.cancel_select)?.isVisible = false
                    menu.findItem(R.id.addToFavorites)?.isVisible = false
                    menu.findItem(R.id.hidden)?.isVisible = false
                    menu.findItem(R.id.folders_first)?.isVisible = false
                    menu.findItem(R.id.search)?.isVisible = false
                    menu.findItem(R.id.sort_mode)?.isVisible = false
                    menu.findItem(R.id.list_view).isVisible = false
                    menu.findItem(R.id.grid_view).isVisible = false
                    menu.findItem(R.id.home)?.isVisible = false
                    menu.findItem(R.id.properties_menu)?.isVisible = false
                    menu.findItem(R.id.share)?.isVisible = false
                    menu.findItem(R.id.cancel_copy)?.isVisible = false
                    menu.findItem(R.id.search)?.isVisible = false
                    menu.findItem(R.id.settings).isVisible = true
                    menu.findItem(R.id.clear_fav).isVisible = false
                    menu.findItem(R.id.show_extension).isVisible = false
                    menu.findItem(R.id.microsd_menu).isVisible = false
                    menu.findItem(R.id.microsd_menu).title = context.getString(R.string.memory_card)
                    menu.setGroupVisible(R.id.group_videos, false)
                    menu.setGroupVisible(R.id.group_documents, false)
                    // all_videos and all_doc are the first checks in the video and document reload
                    // branches; the filters start again from them after returning home.
                    menu.findItem(R.id.all_videos).isChecked = true
                    menu.findItem(R.id.all_doc).isChecked = true
                    context.toolbar.title = context.getString(R.string.app_name)
                    // Home hides the subtitle, whereas closing a search at the end of this handler
                    // shows it.
                    context.toolbar.setShowTitle(true)
                    context.toolbar.setShowSubtitle(false)
                    context.fab.hide()
                    // GetHomeTask is created last, after every menu, adapter and flag reset above.
                    GetHomeTask()
                }
            }
        } else {
            // searchList is cleared before the search is closed. A later back press with the
            // search view closed then passes the searchList == null test and navigates instead of
            // landing here again.
            FilesAdapter.instance?.searchList = null
            context.searchView.closeSearch()
            // The FAB comes back only for folder views outside dual pane and favorites; for home
            // and category views it keeps its current state.
            if (!AppState.isDualPane && !AppState.isFavoritesView
                && homePath != "/home" && homePath != "/images"
                && homePath != "/videos" && homePath != "/audio"
                && homePath != "/documents"
                && homePath != "/archives" && homePath != "/apk"
                && homePath != "/recent_files"
                && homePath != "/fav") {
                context.fab.show()
            }
            context.refreshLayout.isEnabled = true
            // FileTypes.searchList is a different list from the adapter's searchList set to null
            // above; both are cleared when the search closes.
            FileTypes.searchList.clear()
            if (homePath != "/home" && homePath != "/images"
                && homePath != "/videos" && homePath != "/audio"
                && homePath != "/documents"
                && homePath != "/archives" && homePath != "/apk"
                && homePath != "/recent_files"
                && homePath != "/fav") {
                // In a folder view the layout manager is rebuilt from is_list_view, using a
                // vertical LinearLayoutManager for list view and a density-based grid otherwise,
                // and the layout item offered is the other one.
                menu.findItem(R.id.search_in_subfolders).isVisible = false
                if (context.settings.getBoolean("is_list_view", false)) {
                    context.recView.layoutManager =
                            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    menu.findItem(R.id.grid_view)?.isVisible = context.recAdapter.filesList.size > 0
                } else {
                    // Column count depends on screen density
                    val density = context.resources.displayMetrics.density.toDouble()
                    // Same density ranges as the home grid: 3, 4 or 5 columns.
                    val spanCount = if (density >= 0.0 && density <= 1.44) 3
                    else if (density >= 1.45 && density <= 1.94) 4 else 5
                    context.recView.layoutManager = GridLayoutManager(context, spanCount)
                    menu.findItem(R.id.list_view).isVisible = context.recAdapter.filesList.size > 0
                }
                menu.findItem(R.id.microsd_menu).isVisible = currentPath != ""
                menu.findItem(R.id.selection)?.isVisible = context.recAdapter.filesList.size > 0
                menu.findItem(R.id.selectAll)?.isVisible = context.recAdapter.filesList.size > 0
                menu.findItem(R.id.rename)?.isVisible = false
                menu.findItem(R.id.create_archive).isVisible = false
                menu.findItem(R.id.cancel_select)?.isVisible = false
                menu.findItem(R.id.addToFavorites)?.isVisible = false
                menu.findItem(R.id.hidden)?.isVisible = context.recAdapter.filesList.size > 0
                menu.findItem(R.id.folders_first)?.isVisible = context.recAdapter.filesList.size > 0
                menu.findItem(R.id.sort_mode)?.isVisible = context.recAdapter.filesList.size > 0
                menu.findItem(R.id.cancel_copy)?.isVisible = false
                menu.findItem(R.id.search)?.isVisible = context.recAdapter.filesList.size > 0
                menu.findItem(R.id.show_extension).isVisible = context.recAdapter.filesList.size > 0
                // The home item is hidden while copy mode or cut mode is on.
                menu.findItem(R.id.home)?.isVisible = !MainActivity.instance?.isCopyPending!!
                        && !MainActivity.instance?.isCutPending!!
                menu.findItem(R.id.properties_menu).isVisible = true
                // After the search state is cleared, the last folder in pathList is reloaded.
                FilesAdapter.instance?.update(File(FilesAdapter.instance?.pathList!![
                        FilesAdapter.instance?.pathList?.lastIndex!!]))
            } else if (homePath == "/images") {
                // Category views reload with the same filter choices as in the selection-mode
                // branch above.
                if (isAllImages) GetImagesTask()
                else if (isCameraImages) GetImagesTask(false, true)
                else if (isScreenshots) GetImagesTask(false, screenshots = true)
            } else if (homePath == "/videos") {
                menu.setGroupVisible(R.id.group_videos, true)
                if (menu.findItem(R.id.all_videos).isChecked) GetVideosTask()
                else if (menu.findItem(R.id.camera_videos).isChecked) GetVideosTask(false, true)
            } else if (homePath == "/audio") {
                GetAudioTask()
            } else if (homePath == "/documents") {
                menu.setGroupVisible(R.id.group_documents, true)
                if (menu.findItem(R.id.all_doc).isChecked) GetDocumentsTask()
                else if (menu.findItem(R.id.text_files).isChecked) GetDocumentsTask(false, true)
                else if (menu.findItem(R.id.html_files).isChecked) GetDocumentsTask(false, includeWeb = true)
                else if (menu.findItem(R.id.xml_files).isChecked) GetDocumentsTask(false, includeXml = true)
                else if (menu.findItem(R.id.word_files).isChecked) GetDocumentsTask(false, includeWord = true)
                else if (menu.findItem(R.id.excel_files).isChecked) GetDocumentsTask(false, includeSpreadsheets = true)
                else if (menu.findItem(R.id.pdf_files).isChecked) GetDocumentsTask(false, includePdf = true)
                else if (menu.findItem(R.id.powerpoint_files).isChecked)
                    GetDocumentsTask(false, includePresentations = true)
            } else if (homePath == "/archives") {
                GetArchiveTask()
            } else if (homePath == "/apk") {
                GetAPKTask()
            } else if (homePath == "/recent_files") {
                GetRecentFilesTask()
            } else if (AppState.isFavoritesView) {
                // Unlike the favorites reload in the selection-mode branch, this one leaves
                // remove_from_favorites, share, properties and cancel_select as they were.
                FilesAdapter.instance?.favList?.clear()
                homePath = "/fav"
                AppState.isFavoritesView = true
                val list = context.loadFavorites()
                context.filesAdapter = FilesAdapter(list)
                context.toolbar.title = context.getString(R.string.favorites)
                context.filesAdapter.setHasStableIds(true)
                context.recView.adapter = context.recAdapter
                CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                    delay(50)
                    if (context.settings.getBoolean("is_list_view", false)) {
                        context.menu.findItem(R.id.grid_view).isVisible =
                                context.recAdapter.filesList.size > 0
                    } else {
                        context.menu.findItem(R.id.list_view).isVisible =
                                context.recAdapter.filesList.size > 0
                    }
                    menu.findItem(R.id.search).isVisible = context.recAdapter.filesList.size > 0
                    menu.findItem(R.id.home).isVisible = true
                    menu.findItem(R.id.clear_fav).isVisible = context.recAdapter.filesList.size > 0
                    menu.findItem(R.id.selection).isVisible = context.recAdapter.filesList.size > 0
                    menu.findItem(R.id.selectAll).isVisible = context.recAdapter.filesList.size > 0
                    menu.findItem(R.id.show_extension).isVisible = context.recAdapter.filesList.size > 0
                }
            }
            // The back arrow is set as the navigation icon in both modes: the white drawable when
            // is_dark_mode is true, and the black one when it is false or missing.
            context.toolbar.navigationIcon = if (context.settings.getBoolean("is_dark_mode", false))
                context.getDrawable(R.drawable.ic_arrow_back_white_24dp)
            else context.getDrawable(R.drawable.ic_arrow_back_black_24dp)
            // Title and subtitle are both shown once the search closes, whichever view was
            // restored.
            context.toolbar.setShowTitle(true)
            context.toolbar.setShowSubtitle(true)
        }
    }
}

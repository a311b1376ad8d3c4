/*
 * Searches for file names that contain a query and shows the matches in the main activity's list.
 * Building a SearchTask starts the work at once: the init block disables pull-to-refresh, clears
 * the shared FileTypes.searchList, shows a progress dialog and launches a background coroutine.
 * Based on AppState.homePath, it walks the current folder tree, scans a prepared path list or
 * filters favorites by name. Each match updates the dialog on the main thread, and a final
 * main-thread step dismisses it and gives the results to an adapter.
 */
package com.zenmevik.explorer.tasks

import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * searchQuery is dereferenced with !! wherever a name is compared, so it must be non-null before
 * any matching runs.
 */
class SearchTask(var searchQuery: String?) {

    /**
     * Counts every name match, including hidden files that searchFolder leaves out of searchList.
     */
    var filesFound = 0
    private val notifier = MyProgressDialog()
    val activity = MainActivity.instance
    /**
     * Any homePath not in this list is searched as a real directory.
     */
    private val specialPaths = listOf("/home", "/images", "/videos", "/audio", "/documents",
        "/archives", "/apk", "/recent_files", "/fav")

    init {
        activity?.refreshLayout?.isEnabled = false
        FileTypes.searchList.clear()
        // The activity is asserted non-null here, so a live MainActivity instance must exist when
        // the task is built.
        notifier.show(activity!!, activity.getString(R.string.searching_files, "0"))

        // The Default dispatcher keeps file listing off the main thread; each UI change switches
        // to Main.
        CoroutineScope(Dispatchers.Default).launch {
            val list = arrayListOf<String>()
            if (AppState.homePath !in specialPaths)
                // The last entry of the adapter's pathList is the folder being searched.
                searchFolder(File(FilesAdapter.instance?.pathList!![FilesAdapter.instance?.pathList?.lastIndex!!]))
            else if(AppState.homePath =="/images") searchPaths(FileTypes.imagesPath)
            else if(AppState.homePath =="/videos") searchPaths(FileTypes.videosPath)
            else if(AppState.homePath == "/audio") searchPaths(FileTypes.audioPath)
            else if(AppState.homePath == "/documents") searchPaths(FileTypes.docPath)
            else if(AppState.homePath == "/archives") searchPaths(FileTypes.archivePath)
            else if(AppState.homePath == "/apk") searchPaths(FileTypes.apkPathList)
            else if(AppState.homePath == "/recent_files") searchPaths(FileTypes.recentFilesPath)
            else if(AppState.isFavoritesView) {
                activity.recAdapter.favList.clear()
                val favorites = FavoritesDbHelper(activity).getFavorites()

                // If there are no favorites, list stays empty and an empty adapter is shown.
                if(!favorites.isNullOrEmpty()) {
                    for(i in favorites.indices) {
                        val name = favorites[i].name
                        // The favorite's name is compared, but its path is what gets stored.
                        if(name.contains(searchQuery!!, true)) {
                            list.add(favorites[i].path)
                            addMatch(favorites[i].path)
                        }
                    }
                }

                // With "/fav" and isFavoritesView both set, neither branch of the final Main block
                // runs, so the favorites adapter set just below is kept.
                AppState.homePath = "/fav"
                AppState.isFavoritesView = true

                withContext(Dispatchers.Main) {
                    MainActivity.instance?.recAdapter = FilesAdapter(list)
                    MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.favorites)
                    MainActivity.instance?.recAdapter?.setHasStableIds(true)
                    MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                }
            }

            // This runs only after the chosen branch has finished, because the search calls above
            // are suspending and are awaited one after another.
            withContext(Dispatchers.Main) {
                notifier.dismissDialog()

                // A normal folder keeps its adapter and gets the results pushed in; special paths
                // other than the favorites view get a fresh adapter.
                if(AppState.homePath !in specialPaths) activity.recAdapter.setSearchResults(FileTypes.searchList)
                else if(!AppState.isFavoritesView) {
                    activity.recAdapter = FilesAdapter(FileTypes.searchList)
                    activity.recAdapter.setHasStableIds(true)
                    activity.recView.adapter = activity.recAdapter
                }
            }
        }

    }

    /**
     * Each matching path is added exactly as it appears in the given list.
     */
    private suspend fun searchPaths(paths: MutableList<String>) {
        for(path in paths) {
            // Matching is case-insensitive and runs against the
            // file name.
            if(File(path).name.contains(searchQuery!!, true)) addMatch(path)
        }
    }

    /**
     * The count and the shared list grow together, and the dialog is refreshed after every match.
     */
    private suspend fun addMatch(path: String) {
        filesFound++
        FileTypes.searchList.add(path)
        updateSearchStatus()
    }

    /**
     * The background coroutine waits here until the dialog text has been set on the main thread.
     */
    private suspend fun updateSearchStatus() {
        withContext(Dispatchers.Main) {
            notifier.updateMessage(activity!!.getString(R.string.searching_files, filesFound.toString()))
        }
    }

    private suspend fun searchFolder(dir: File) {
        // This setting is read again on every recursive call and defaults to true.
        val searchInSubdirs = activity?.settings?.getBoolean("is_search_in_subfolders", true)!!
        // An empty folder, or one that cannot be listed, gives a lastIndex of -1 and an empty range.
        for(i in 0..(dir.listFiles()?.lastIndex ?: -1)) {
            // listFiles() runs again on each use, so the folder is re-read for every access.
            val name = dir.listFiles()!![i].name

            if(name.contains(searchQuery!!, true)) {
                filesFound++
                updateSearchStatus()
                // Hidden files are left out of the results unless is_show_hidden_files is true; it
                // defaults to false.
                val showHidden = activity.settings.getBoolean("is_show_hidden_files", false)
                if(showHidden) FileTypes.searchList.add(dir.listFiles()!![i].absolutePath)
                else if(!dir.listFiles()!![i].isHidden) FileTypes.searchList.add(dir.listFiles()!![i].absolutePath)
            }

            // Subfolders are searched only after the last entry has been checked, so files come
            // before their subfolders. For entries a and b/, a is checked first, then b, then the
            // search goes into b.
            if(i == dir.listFiles()?.lastIndex!! && searchInSubdirs)
                for(subFile in dir.listFiles()!!) {
                    if(subFile.isDirectory) searchFolder(subFile)
                }
        }
    }
}

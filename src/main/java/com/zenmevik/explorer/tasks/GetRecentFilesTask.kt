/*
 * Finds every file whose last-modified date falls on today, then shows those files as the main
 * activity's list. It searches external storage and, when an SD card is present, also searches
 * from AppState.currentPath. Constructing the class starts the work at once on a background
 * coroutine. The shared lists are cleared first, and a progress dialog may be shown on the main
 * thread. Folders are then walked recursively, with matches collected into the global
 * FileTypes.recentFilesPath. Finally, back on the main thread, the activity's adapter, layout
 * manager, toolbar and menu items are rebuilt. MainActivity.instance must be set before
 * construction.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Creating an instance is enough to run the whole load. Passing false only skips showing the
 * dialog; dismissDialog is still called afterwards.
 */
class GetRecentFilesTask(var showProgress: Boolean = true) {

    /**
     * Read once at construction. The !! throws if no activity instance has been stored yet.
     */
    val activity = MainActivity.instance!!
    private val progress = MyProgressDialog()

    init {
        // Cleared before the walk so that paths from an earlier run are not mixed into the new
        // result.
        FileTypes.recentFilesPath.clear()
        FileTypes.searchList.clear()
        CoroutineScope(Dispatchers.Default).launch {
            if (showProgress)
                withContext(Dispatchers.Main) {
                    progress.show(activity, activity.getString(R.string.please_wait))
                }
            // Runs on Dispatchers.Default, so the filesystem walk stays off the main thread. The
            // UI is touched only inside withContext(Dispatchers.Main).
            getRecentFiles()
            withContext(Dispatchers.Main) {
                progress.dismissDialog()
                // Clears the old adapter's list before it is replaced below.
                activity.recAdapter.pathList.clear()
                AppState.homePath = "/recent_files"
                // Grid is the default when the preference is missing.
                if (activity.settings.getBoolean("is_list_view", false)) {
                    activity.recView.layoutManager = LinearLayoutManager(
                        activity, RecyclerView.VERTICAL, false
                    )
                    // The item for switching to the other layout is offered only when at least one
                    // recent file was found.
                    activity.menu.findItem(R.id.grid_view)
                        .isVisible = FileTypes.recentFilesPath.size > 0
                } else {
                    // Span count depends on the screen density
                    activity.recView.layoutManager = GridLayoutManager(
                        activity, when(activity.resources.displayMetrics.density) {
                            in 0.00..1.44 -> 3
                            in 1.45..1.94 -> 4
                            else -> 5
                        }
                    )
                    activity.menu.findItem(R.id.list_view)
                        ?.isVisible = FileTypes.recentFilesPath.size > 0
                }
                // The adapter is built directly on the shared FileTypes.recentFilesPath list.
                activity.recAdapter = FilesAdapter(FileTypes.recentFilesPath)
                activity.toolbar.title = activity.getString(R.string.recent_files)
                activity.recAdapter.isSelectMode = true
                activity.recView.adapter = activity.recAdapter
                // Restores a saved scroll position, for example one kept while away from this
                // list.
                if (AppState.isScrollPending) {
                    activity.recView.scrollToPosition(AppState.scrollPosition)
                    // Reset so this branch applies only once per scroll-pending state.
                    AppState.isScrollPending = false
                }
                // Menu actions that need items are shown only when results exist. Actions that act
                // on a selection are hidden, because the selection flags are reset below.
                activity.menu.findItem(R.id.selection).isVisible = FileTypes.recentFilesPath.size > 0
                activity.menu.findItem(R.id.selectAll).isVisible = FileTypes.recentFilesPath.size > 0
                activity.menu.findItem(R.id.addToFavorites).isVisible = false
                activity.menu.findItem(R.id.rename).isVisible = false
                activity.menu.findItem(R.id.create_archive).isVisible = false
                activity.menu.findItem(R.id.cancel_select).isVisible = false
                activity.menu.findItem(R.id.search).isVisible = FileTypes.recentFilesPath.size > 0
                activity.menu.findItem(R.id.show_extension).isVisible = FileTypes.recentFilesPath.size > 0
                activity.menu.findItem(R.id.home).isVisible = true
                activity.menu.findItem(R.id.properties_menu).isVisible = false
                activity.menu.findItem(R.id.share).isVisible = false
                activity.refreshLayout.isEnabled = true
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false
                if(activity.fab.isShown)
                    activity.fab.hide()
            }
        }
    }

    /**
     * The default root is the external storage directory. Recursion goes one call deeper per
     * folder level.
     */
    private suspend fun getRecentFiles(file: File = File(Environment
        .getExternalStorageDirectory().absolutePath)
    ) {
        // Folder to retry from after a stack overflow: the last one descended into
        var currentFile = file
        try {
            file.listFiles()?.apply {
                for(f in this) {
                    if(f.isFile) {
                        // A .nomedia file skips every file in this folder, but its subfolders are
                        // still searched.
                        if(File("$file/.nomedia").exists()) continue
                        val today = Calendar.getInstance().timeInMillis
                        // Compares day of month, month and year in the local time zone. A file
                        // modified at 23:59 yesterday is excluded. The any check keeps each path
                        // from being added twice.
                        if(Date(f.lastModified()).date == Date(today).date
                            && Date(f.lastModified()).month == Date(today).month
                            && Date(f.lastModified()).year == Date(today).year
                            && !FileTypes.recentFilesPath.any { path -> f.absolutePath == path })
                                FileTypes.recentFilesPath.add(f.absolutePath)
                    }
                    else {
                        // Folders with these names are skipped at every depth, not only at the
                        // top.
                        if(f.name == "Android") continue
                        if(f.name == ".thumbnails") continue
                        currentFile = f
                        getRecentFiles(f)
                    }
                }
            }
            // Runs once, after the top-level listing completes.
            if(file == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard())
                getRecentFilesFromMicroSD(File(AppState.currentPath))

        }
        catch (she: StackOverflowError) {
            // Waits three seconds, then restarts from the last folder entered. Files already
            // collected are not added again, thanks to the duplicate check.
            delay(3000)
            getRecentFiles(currentFile)
        }
    }

    /**
     * Same walk and date rule as getRecentFiles, rooted at AppState.currentPath, but it never
     * starts any further search.
     */
    suspend fun getRecentFilesFromMicroSD(file: File = File(AppState.currentPath)) {
        // Folder to retry from after a stack overflow: the last one descended into
        var currentFile = file
        try {
            file.listFiles()?.apply {
                for (f in this) {
                    if (f.isFile) {
                        if (File("$file/.nomedia").exists()) continue
                        val today = Calendar.getInstance().timeInMillis
                        if(Date(f.lastModified()).date == Date(today).date
                            && Date(f.lastModified()).month == Date(today).month
                            && Date(f.lastModified()).year == Date(today).year
                            && !FileTypes.recentFilesPath.any { path -> f.absolutePath == path })
                                FileTypes.recentFilesPath.add(f.absolutePath)
                    } else {
                        if (f.name == "Android") continue
                        if (f.name == ".thumbnails") continue
                        currentFile = f
                        getRecentFilesFromMicroSD(f)
                    }
                }
            }
        }
        catch (she: StackOverflowError) {
            // Retries after a pause from the folder last descended into, as in the main walk.
            delay(3000)
            getRecentFilesFromMicroSD(currentFile)
        }
    }
}

/*
 * Scans external storage, and then a second storage path, for files with the apk extension, and
 * shows the results in the main activity's file list. Constructing GetAPKTask starts all of it.
 * The init block clears the shared result lists and shows a progress dialog on the main thread. It
 * then runs the recursive scan on a background dispatcher. Back on the main thread, it sorts
 * FileTypes.apkPathList, builds a new adapter over it, and sets the layout, menu items and
 * AppState flags. The two scan methods write only into apkPathList. They differ in their starting
 * directory and in whether they chain to another scan.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * There are no public methods to call; all work is launched from init, so creating an instance is
 * the whole use.
 */
class GetAPKTask {
    /**
     * Read once from MainActivity.instance at construction; the !! uses below throw if it was null
     * at that moment.
     */
    private val mainActivity = MainActivity.instance
    private val loader = MyProgressDialog()
    val activity
        get() = mainActivity
    init {
        // The apkPathList list holds the scan results, so it is emptied before the scan
        // starts.
        FileTypes.apkPathList.clear()
        FileTypes.searchList.clear()
        // The scan runs on Dispatchers.Default, and each UI step is wrapped in
        // withContext(Dispatchers.Main) because dialogs and views must be touched on the main
        // thread.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                loader.show(mainActivity!!, mainActivity.getString(R.string.please_wait))
            }
            getAPK()
            withContext(Dispatchers.Main) {
                // Sorting happens only after getAPK returns, so the adapter receives the complete,
                // ordered list.
                FileActions().sortList(FileTypes.apkPathList)
                loader.dismissDialog()
                // Empties the current adapter's list before a new adapter is built from
                // apkPathList below.
                mainActivity!!.recAdapter.pathList.clear()
                AppState.homePath = "/apk"
                // The is_list_view preference picks the layout, and a missing value means grid.
                // Only the menu toggle for switching to the other mode is shown, and only when at
                // least one APK was found.
                if (mainActivity.settings.getBoolean("is_list_view", false)) {
                    mainActivity.recView.layoutManager = LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false)

                    mainActivity.menu.findItem(R.id.grid_view).isVisible = FileTypes.apkPathList.size > 0
                }
                else {
                    val density = mainActivity.resources.displayMetrics.density
                    // Column count grows with screen density: a density of 1.0 gives 3 columns,
                    // 1.5 gives 4, and 2.0 or more gives 5.
                    val span = when (density) {
                        in 0.0..1.44 -> 3
                        in 1.45..1.94 -> 4
                        else -> 5
                    }
                    mainActivity.recView.layoutManager = GridLayoutManager(mainActivity, span)
                        mainActivity.menu.findItem(R.id.list_view)?.isVisible = FileTypes.apkPathList.size > 0
                }
                // The adapter is given apkPathList, and select mode is switched on for it before
                // it is attached to the RecyclerView.
                mainActivity.recAdapter = FilesAdapter(FileTypes.apkPathList)
                mainActivity.toolbar.title = mainActivity.getString(R.string.apk)
                mainActivity.recAdapter.isSelectMode = true
                mainActivity.recView.adapter = mainActivity.recAdapter
                // The scroll-pending flag is cleared after use, so it affects only one load.
                if(AppState.isScrollPending) {
                    mainActivity.recView.scrollToPosition(AppState.scrollPosition)
                    AppState.isScrollPending = false
                }
                // Entries that act on the whole listing show only when the scan found something,
                // while single-item entries such as rename, share and properties are hidden here.
                mainActivity.menu.findItem(R.id.selection).isVisible = FileTypes.apkPathList.size > 0
                mainActivity.menu.findItem(R.id.selectAll).isVisible = FileTypes.apkPathList.size > 0
                mainActivity.menu.findItem(R.id.sort_mode).isVisible = FileTypes.apkPathList.size > 0
                mainActivity.menu.findItem(R.id.show_extension).isVisible = FileTypes.apkPathList.size > 0
                mainActivity.menu.findItem(R.id.addToFavorites).isVisible = false
                mainActivity.menu.findItem(R.id.rename).isVisible = false
                mainActivity.menu.findItem(R.id.create_archive).isVisible = false
                mainActivity.menu.findItem(R.id.cancel_select).isVisible = false
                mainActivity.menu.findItem(R.id.search).isVisible = FileTypes.apkPathList.size > 0
                mainActivity.menu.findItem(R.id.home).isVisible = true
                mainActivity.menu.findItem(R.id.properties_menu).isVisible = false
                mainActivity.menu.findItem(R.id.share).isVisible = false
                mainActivity.refreshLayout.isEnabled = true
                // Selection flags are reset so the new listing starts with nothing selected.
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false
                if(mainActivity.fab.isShown) mainActivity.fab.hide()
            }
        }
    }
    /**
     * Walks currentDir depth-first, starting at the external storage root by default, and adds
     * every file whose extension is exactly the lowercase apk to FileTypes.apkPathList.
     * Subdirectories named Android or .thumbnails are not entered.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun getAPK(currentDir: File = File(Environment.getExternalStorageDirectory().absolutePath)) {
        // directory scanned again after a StackOverflowError
        var retryDir = currentDir
        try {
            // listFiles gives null for a path it cannot list, and both null and empty listings
            // skip the loop. The microSD step after the loop still runs.
            if (!currentDir.listFiles().isNullOrEmpty()) {
                currentDir.listFiles()!!.forEach {
                    if (it.isFile) {
                        // The .nomedia test is repeated for every file of the directory and
                        // excludes only its files; subfolders of that directory are still
                        // searched.
                        if (!File("$currentDir/.nomedia").exists()) {
                            if (it.extension == "apk") {
                                if (FileTypes.apkPathList.isEmpty()) {
                                    FileTypes.apkPathList.add(it.absolutePath)
                                }
                                else {
                                    // Each new path is compared with every stored path, so this
                                    // check grows with the number of results.
                                    val path = it.absolutePath
                                    var isFound = false
                                    // A path is skipped only when it equals a stored path, so an exact repeat of
                                    // "/sdcard/a.apk" is never stored twice.
                                    FileTypes.apkPathList.forEach { storedPath ->
                                        if (path == storedPath) {
                                            isFound = true
                                            return@forEach
                                        }
                                    }
                                    if (!isFound) FileTypes.apkPathList.add(it.absolutePath)
                                }
                            }
                        }
                    }
                    else {
                        if(it.name == "Android" || it.name == ".thumbnails") return@forEach
                        // Remembers the last subdirectory entered from this call, which is where a
                        // retry after a stack overflow resumes.
                        retryDir = it
                        getAPK(it)
                    }
                }
            }
            // Only the top-level call, whose currentDir is the storage root, continues with
            // getAPKFromMicroSD, and only when MainActivity.hasSdCard() returns true.
            if(currentDir == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard()) getAPKFromMicroSD()
        }
        catch (e: StackOverflowError) {
            // After a StackOverflowError the coroutine pauses 3000 ms and scans retryDir again.
            // Paths found earlier stay in the list, and the duplicate check keeps them from being
            // added twice.
            delay(3000)
            getAPK(retryDir)
        }
    }
    /**
     * Same walk as getAPK, but it starts from AppState.currentPath as it is at call time. It
     * returns at once on a null or empty listing and does not chain to any further scan.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun getAPKFromMicroSD(currentDir: File = File(AppState.currentPath)) {
        // directory scanned again after a StackOverflowError
        var retryDir = currentDir
        try {
            if(currentDir.listFiles().isNullOrEmpty()) return
            currentDir.listFiles()!!.forEach {
                if (it.isFile) {
                    if (!File("$currentDir/.nomedia").exists()) {
                        if (it.extension == "apk") {
                            if (FileTypes.apkPathList.isEmpty()) {
                                FileTypes.apkPathList.add(it.absolutePath)
                            }
                            else {
                                val path = it.absolutePath
                                var isFound = false
                                FileTypes.apkPathList.forEach { storedPath ->
                                    if (path == storedPath) {
                                        isFound = true
                                        return@forEach
                                    }
                                }
                                if (!isFound) FileTypes.apkPathList.add(it.absolutePath)
                            }
                        }
                    }
                }
                else {
                    if(it.name == "Android" || it.name == ".thumbnails") return@forEach
                    retryDir = it
                    getAPKFromMicroSD(it)
                }
            }
        }
        catch (e: StackOverflowError) {
            // Retry works as in getAPK: wait 3000 ms, then rescan the last subdirectory entered
            // from this call.
            delay(3000)
            getAPKFromMicroSD(retryDir)
        }
    }
}

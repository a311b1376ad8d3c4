/*
 * Finds archive files across device storage on a background coroutine and then shows them in the
 * main activity's file list. Creating the object starts the work: init clears the shared FileTypes
 * lists and shows a progress dialog on the main thread. It then walks storage through getArchives,
 * which passes to getArchiveFromMicroSD once the root is done and an SD card is present. Back on
 * the main thread it sorts the results, swaps in a new adapter and layout, and sets the menu and
 * selection state. Results accumulate in FileTypes.archivePath, which the new FilesAdapter is
 * built from.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MessageToast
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

class GetArchiveTask
{
    // Read once at construction and asserted non-null on the main thread, so MainActivity.instance
    // must already be set when this class is created.
    val activity = MainActivity.instance
    private val progressHelper = MyProgressDialog()
    init
    {
        // Both lists are emptied before each scan so earlier results don't linger. Found archives
        // are collected in FileTypes.archivePath.
        FileTypes.archivePath.clear()
        FileTypes.searchList.clear()

        // The scan runs on Dispatchers.Default, and every view or dialog call is wrapped in
        // withContext(Dispatchers.Main), so the dialog stays up for the whole scan.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                progressHelper.show(activity!!, activity.getString(R.string.please_wait))
            }
            getArchives(File(Environment.getExternalStorageDirectory().absolutePath))
            withContext(Dispatchers.Main) {
                // Sorting happens before the adapter is built, so the list appears in sorted
                // order.
                FileActions().sortList(FileTypes.archivePath)
                progressHelper.dismissDialog()
                // This empties the outgoing adapter's list before a new adapter replaces it below.
                activity!!.recAdapter.pathList.clear()

                AppState.homePath = "/archives"
                if (activity.settings.getBoolean("is_list_view", false)) {
                    activity.recView.layoutManager = LinearLayoutManager(
                        activity,
                        RecyclerView.VERTICAL, false
                    )
                    // In list layout the grid_view item is offered as the switch, and in grid
                    // layout the list_view item is; either one shows only when at least one
                    // archive was found.
                    activity.menu.findItem(R.id.grid_view).isVisible =
                        FileTypes.archivePath.size > 0
                } else {
                    val density = activity.resources.displayMetrics.density.toDouble()

                    // Worked values: density 1.0 gives 3 columns, 1.5 gives 4, and 2.0 or 3.0
                    // gives 5.
                    val columns = when {
                        density >= 0 && density <= 1.44 -> 3
                        density >= 1.45 && density <= 1.94 -> 4
                        else -> 5
                    }

                    activity.recView.layoutManager = GridLayoutManager(activity, columns)
                    (activity.menu.findItem(R.id.list_view))?.isVisible =
                        FileTypes.archivePath.size > 0
                }
                activity.recAdapter = FilesAdapter(FileTypes.archivePath)
                activity.toolbar.title = activity.getString(R.string.archives)
                activity.recAdapter.setSelectMode(true)
                activity.recView.adapter = activity.recAdapter

                // isScrollPending is a one-shot flag and is cleared once it has been used.
                if (AppState.isScrollPending) {
                    activity.recView.scrollToPosition(AppState.scrollPosition)
                    AppState.isScrollPending = false
                }

                // Items that act on the result list show only when it is non-empty, while
                // single-item actions such as rename and share are always hidden here.
                activity.menu.findItem(R.id.selection).isVisible =
                    FileTypes.archivePath.size > 0
                activity.menu.findItem(R.id.selectAll).isVisible =
                    FileTypes.archivePath.size > 0
                activity.menu.findItem(R.id.sort_mode).isVisible =
                    FileTypes.archivePath.size > 0
                activity.menu.findItem(R.id.show_extension).isVisible =
                    FileTypes.archivePath.size > 0
                activity.menu.findItem(R.id.addToFavorites).isVisible =
                    false
                activity.menu.findItem(R.id.rename).isVisible =
                    false
                activity.menu.findItem(R.id.create_archive).isVisible =
                    false
                activity.menu.findItem(R.id.cancel_select).isVisible =
                    false
                activity.menu.findItem(R.id.search).isVisible =
                    FileTypes.archivePath.size > 0
                activity.menu.findItem(R.id.home).isVisible =
                    true
                activity.menu.findItem(R.id.properties_menu).isVisible =
                    false
                activity.menu.findItem(R.id.share).isVisible =
                    false

                activity.refreshLayout.isEnabled = true

                // The selection flags are reset because the freshly built list starts with nothing
                // selected.
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false

                if (activity.fab.isShown)
                    activity.fab.hide()
            }
        }
    }

    private suspend fun getArchives(parentPath: File)
    {
        try
        {
            // listFiles returns null for unreadable folders, and the guard skips both that case
            // and empty folders before the list is read again below.
            if (!parentPath.listFiles().isNullOrEmpty())
            {
                for (file in parentPath.listFiles()!!)
                {
                    if (file.isFile)
                    {
                        // A file is skipped if its own folder holds a .nomedia file, but
                        // subfolders of that folder are still scanned. A path is also skipped if
                        // it equals a path already added, so the same file is never listed
                        // twice.
                        if (!File("$parentPath/.nomedia").exists() &&
                            file.extension in FileTypes.archiveExtensions &&
                            FileTypes.archivePath.none { file.absolutePath == it })
                                FileTypes.archivePath.add(file.absolutePath)
                    }
                    else if (file.name != "Android" && file.name != ".thumbnails")
                            getArchives(file)
                }
            }
            // Only the top-level call matches the storage root, because recursion passes child
            // folders. For example, the root itself triggers the SD scan of AppState.currentPath,
            // but the root's Download subfolder does not.
            if (parentPath == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard())
                getArchiveFromMicroSD(File(AppState.currentPath))
        }
        catch (_: StackOverflowError)
        {
            // Deep recursion overflowed the stack: wait and start over
            delay(3000)
            // The retry restarts at the same folder; paths already added stay, and the none check
            // keeps them from being added twice.
            getArchives(parentPath)
        }
    }

    // Applies the same filters as getArchives but goes no further after the SD tree. Unlike
    // getArchives, it also catches ordinary exceptions and reports them with a toast.
    private suspend fun getArchiveFromMicroSD(parentPath: File)
    {
        try
        {
            if(!parentPath.listFiles().isNullOrEmpty())
            {
                for (file in parentPath.listFiles()!!) {

                    if (file.isFile) {
                        if (!File("$parentPath/.nomedia").exists() &&
                            file.extension in FileTypes.archiveExtensions &&
                            FileTypes.archivePath.none { file.absolutePath == it }
                        )
                            FileTypes.archivePath.add(file.absolutePath)
                    } else if (file.name != "Android" && file.name != ".thumbnails")
                        getArchiveFromMicroSD(file)
                }
            }
        }
        catch (_: StackOverflowError)
        {
            // Deep recursion overflowed the stack: wait and start over
            delay(3000)
            getArchiveFromMicroSD(parentPath)
        }
        catch (e: Exception)
        {
            // The toast is shown on the main thread, and it falls back to toString when the
            // exception has no message.
            withContext(Dispatchers.Main) { MessageToast(activity!!, e.message ?: e.toString()) }
        }
    }
}

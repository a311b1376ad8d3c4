/*
 * Deletes every path in the adapter's cachedPaths on a background coroutine while a progress
 * dialog counts through them, then clears the selection state and reloads whatever view is
 * showing. On a memory card before Android 11, each item is found by walking the DocumentFile tree
 * from the root document along the adapter's pathHistory. Otherwise it deletes through
 * java.io.File, and switches to the same document-tree walk for pre-Android 11 paths outside
 * primary external storage. Deletion runs on Dispatchers.Default, while every dialog, toast,
 * adapter and menu change hops to Dispatchers.Main. The work starts from the constructor, so
 * creating the object runs it.
 */
package com.zenmevik.explorer.tasks

import android.os.Build
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import java.io.File
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Covers Environment.getExternalStorageDirectory and getExternalStoragePublicDirectory, which are
 * deprecated on newer API levels but still used here for path comparisons.
 */
@Suppress("DEPRECATION")
class DeleteTask(var currentDocument: DocumentFile? = null)
{
    /**
     * The non-null assertion throws at construction if no MainActivity instance is registered,
     * before any coroutine is launched.
     */
    val context = MainActivity.getInstance()!!
    private val progressDialog = MyProgressDialog()
    /**
     * Keeps the document passed to the constructor, because currentDocument is overwritten on
     * every walk and each walk must restart from this root.
     */
    val rootDocument = currentDocument

    init
    {
        // The constructor returns at once; all deletion and UI refresh happen inside this
        // coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            try
            {
                // The dialog is shown before the first deletion so the message updates below
                // always target a visible dialog.
                withContext(Dispatchers.Main) { progressDialog.show(context, context.getString(R.string.please_wait)) }
                // Memory-card storage before Android 11 is handled entirely through DocumentFile,
                // so no java.io.File deletion happens in this branch.
                if (AppState.isMemoryCard && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                {
                    // One-based counter shown as "count of total" in the progress message.
                    var count = 1

                    // The loop reads the live cachedPaths list; if it changes meanwhile, the
                    // ConcurrentModificationException is caught at the end of the coroutine and
                    // the rest of the work is skipped.
                    for (path in context.recAdapter.cachedPaths)
                    {
                        withContext(Dispatchers.Main) {
                            progressDialog.updateMessage(context.getString(R.string.deleting_files,
                                count.toString(),
                                context.recAdapter.cachedPaths.size.toString(),
                                File(path).name))
                        }

                        // Walk from the root document down the current path history
                        currentDocument = rootDocument

                        // Entry 0 of pathHistory stands for the root document itself, so only
                        // later entries are descended into.
                        if (context.recAdapter.pathHistory.size > 1)
                        {
                            // Example: pathHistory ["root", "Music", "Rock"] calls
                            // findFile("Music") then findFile("Rock"); if any step finds nothing,
                            // currentDocument becomes null and the delete below is skipped by the
                            // safe calls.
                            for (i in 1..context.recAdapter.pathHistory.lastIndex)
                            {
                                currentDocument = currentDocument?.findFile(context.recAdapter.pathHistory[i])
                            }
                        }

                        // Only the file name of the path is used, looked up in the folder reached
                        // at the end of pathHistory.
                        currentDocument?.findFile(File(path).name)?.delete()

                        count++
                    }
                }
                else
                {
                    // lastIndex is -1 for an empty list, so the guard skips the loop entirely.
                    val lastIndex = context.recAdapter.cachedPaths.lastIndex

                    if (lastIndex >= 0)
                    {
                        for (index in 0..lastIndex)
                        {
                            // The catch lets an out-of-range index only skip the message update,
                            // so deletion of that index is still attempted.
                            withContext(Dispatchers.Main) {
                                try
                                {
                                    progressDialog.updateMessage(context.getString(R.string.deleting_files,
                                        (index + 1).toString(),
                                        context.recAdapter.cachedPaths.size.toString(),
                                        File(context.recAdapter.cachedPaths[index]).name))
                                }
                                catch (e: IndexOutOfBoundsException)
                                {
                                }
                            }

                            // Set only for paths that must be deleted through the document tree
                            // instead of java.io.File.
                            var deleteWithParent = false

                            try
                            {
                                // Before Android 11, a path not under primary external storage is
                                // left for the DocumentFile route; every other path goes to
                                // deleteRecursively, which also removes a folder's contents.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !context.recAdapter.cachedPaths[index]
                                    .startsWith(Environment.getExternalStorageDirectory().absolutePath))
                                {
                                    deleteWithParent = true
                                }
                                else {
                                    File(context.recAdapter.cachedPaths[index]).deleteRecursively()
                                }
                            }
                            catch (e: Exception)
                            {
                                // Any failure is shown as a toast with the message or, if that is
                                // null, the exception's text; the loop then moves on to the next
                                // index.
                                withContext(Dispatchers.Main) { MessageToast(context, e.message ?: e.toString()) }
                            }

                            if (deleteWithParent)
                            {
                                val fileFullName = File(context.recAdapter.cachedPaths[index]).name

                                // Collects folder names from the item's parent upward, innermost
                                // first, until currentPath is reached.
                                val currentTree = ArrayList<String>()

                                // File.startsWith compares whole path components, so walking up
                                // from the parent is expected to reach currentPath exactly.
                                if (File(context.recAdapter.cachedPaths[index]).parentFile!!.startsWith(AppState.currentPath))
                                {
                                    var parent = File(context.recAdapter.cachedPaths[index]).parent!!

                                    // Example: currentPath "/storage/card" and item
                                    // "/storage/card/Music/Rock/a.mp3" add "Rock" then "Music",
                                    // stopping when parent equals "/storage/card".
                                    while (parent != AppState.currentPath)
                                    {
                                        val fileName = File(parent).name
                                        parent = File(parent).parent!!
                                        currentTree.add(fileName)
                                    }
                                }
                                else
                                {
                                    // Outside currentPath only the direct parent's name is kept,
                                    // so the lookup goes just one folder below the root document.
                                    val parent = File(context.recAdapter.cachedPaths[index]).parent!!
                                    val fileName = File(parent).name
                                    currentTree.add(fileName)
                                }

                                currentDocument = rootDocument
                                // Reversed order walks outermost first; for ["Rock", "Music"] it
                                // finds "Music" and then "Rock".
                                for (i in currentTree.indices.reversed())
                                {
                                    // Each pass goes one folder down, starting at the root document, to look
                                    // up the folder name.
                                    currentDocument = currentDocument?.findFile(currentTree[i])
                                }
                                // A missing folder or file along the way leaves a null and the
                                // delete is skipped without error.
                                currentDocument?.findFile(fileFullName)?.delete()

                            }
                        }

                    }
                }


                // Cleanup runs once, after the deletion loop of whichever branch ran.
                withContext(Dispatchers.Main)
                {
                    progressDialog.dismissDialog()
                    // Clearing these lists and flags ends selection mode, since the selected items
                    // no longer exist.
                    context.recAdapter.cachedPaths.clear()
                    context.recAdapter.pendingPaths.clear()
                    context.recAdapter.starredPaths.clear()
                    context.recAdapter.starredNames.clear()
                    context.isSelectionMode = false
                    context.recAdapter.selectedPosition = -1
                    context.recAdapter.isSelectMode = false
                    context.recAdapter.isSelectionMode = false
                    context.recAdapter.isSelectingAll = false

                    when
                    {
                        // These home paths are category views rather than real folders, so they
                        // are reloaded by re-running their loader task instead of re-listing a
                        // directory.
                        AppState.homePath == "/home" || AppState.homePath == "/images"
                                || AppState.homePath == "/videos" || AppState.homePath == "/audio"
                                || AppState.homePath == "/documents" || AppState.homePath == "/archives"
                                || AppState.homePath == "/apk" || AppState.homePath == "/recent_files"
                                || AppState.homePath == "/fav" ->
                        {
                            val homePath = AppState.homePath

                            when (homePath)
                            {
                                "/images" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    // With none of the three image flags set, the title is left
                                    // unchanged and no loader task runs.
                                    if (AppState.isAllImages)
                                    {
                                        context.toolbar.title =
                                            context.getString(R.string.images)

                                        GetImagesTask()
                                    }
                                    else if (AppState.isCameraImages)
                                    {
                                        context.toolbar.title =
                                            context.getString(R.string.photos)

                                        GetImagesTask(false, true)
                                    }
                                    else if (AppState.isScreenshots)
                                    {
                                        context.toolbar.title =
                                            context.getString(R.string.screenshots)

                                        GetImagesTask(false, screenshots = true)
                                    }
                                }
                                "/videos" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    context.toolbar.title =
                                        context.getString(R.string.videos)

                                    // The videos menu group is made visible, and the checked item
                                    // in it chooses the loader; with neither item checked nothing
                                    // is reloaded.
                                    context.menu.setGroupVisible(R.id.group_videos, true)

                                    if (context.menu.findItem(R.id.all_videos).isChecked)
                                    {
                                        GetVideosTask()
                                    }
                                    else if (context.menu.findItem(R.id.camera_videos).isChecked)
                                    {
                                        GetVideosTask(false, true)
                                    }

                                }
                                "/audio" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    context.toolbar.title =
                                        context.getString(R.string.music)

                                    GetAudioTask()
                                }
                                "/documents" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    context.toolbar.title =
                                        context.getString(R.string.documents)

                                    GetDocumentsTask()
                                }
                                "/archives" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    context.toolbar.title =
                                        context.getString(R.string.archives)

                                    GetArchiveTask()
                                }
                                "/apk" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    context.toolbar.title =
                                        context.getString(R.string.apk)

                                    GetAPKTask()
                                }
                                "/fav" ->
                                {
                                    // Favorites are rebuilt as a new FilesAdapter from
                                    // loadFavorites and bound to the list view, replacing the
                                    // adapter whose lists were cleared above.
                                    context.recAdapter = FilesAdapter(context.loadFavorites())
                                    context.recView.adapter = context.recAdapter
                                    AppState.selectMode = false
                                    AppState.multiSelect = false
                                    AppState.selectAll = false
                                    context.fab.hide()
                                }
                                "/recent_files" ->
                                {
                                    context.recAdapter.pendingPaths.clear()

                                    context.toolbar.title =
                                        context.getString(R.string.recent_files)

                                    GetRecentFilesTask()
                                }
                            }
                        }
                        else ->
                        {
                            // Any other home path is a real folder, so select flags reset and the
                            // listing is reloaded from disk.
                            AppState.selectMode = false
                            AppState.multiSelect = false
                            AppState.selectAll = false



                            // Hiding before showing makes the button reappear with the add icon.
                            context.fab.hide()
                            context.fab.setImageResource(R.drawable.ic_add_white_24dp)
                            context.fab.show()


                            // At the top of a known root, pathHistory has one entry and the title
                            // is a fixed label; deeper down it is the last pathHistory entry, the
                            // open folder's name.
                            if (AppState.homePath == Environment.getExternalStorageDirectory().absolutePath)
                            {
                                if (context.recAdapter.pathHistory.size == 1)
                                {
                                    context.toolbar.title = context.getString(R.string.sdcard)
                                }
                                else
                                {
                                    context.toolbar.title =
                                        context.recAdapter.pathHistory[context.recAdapter.pathHistory.lastIndex]
                                }
                            }
                            else if (AppState.homePath == AppState.currentPath)
                            {
                                // A homePath equal to currentPath is treated as the memory card
                                // root.
                                if (context.recAdapter.pathHistory.size == 1)
                                {
                                    context.toolbar.title = context.getString(R.string.memory_card)
                                }
                                else
                                {
                                    context.toolbar.title =
                                        context.recAdapter.pathHistory[context.recAdapter.pathHistory.lastIndex]
                                }
                            }
                            else if (AppState.homePath == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
                            {
                                if (context.recAdapter.pathHistory.size == 1)
                                {
                                    context.toolbar.title = context.getString(R.string.downloads)
                                }
                                else
                                {
                                    context.toolbar.title =
                                        context.recAdapter.pathHistory[context.recAdapter.pathHistory.lastIndex]
                                }
                            }
                            else if (AppState.homePath == Environment.getExternalStorageDirectory().absolutePath + "/Bluetooth")
                            {
                                if (context.recAdapter.pathHistory.size == 1)
                                {
                                    context.toolbar.title = context.getString(R.string.bluetooth)
                                }
                                else
                                {
                                    context.toolbar.title =
                                        context.recAdapter.pathHistory[context.recAdapter.pathHistory.lastIndex]
                                }
                            }

                            // delay suspends without blocking the main thread. The fixed pauses
                            // put the refresh and the reload of the last path in pathList before
                            // the menu reads filesList.
                            context.recAdapter.notifyDataSetChanged()

                            delay(50)

                            // The last entry of pathList is the folder on screen, so it is
                            // re-listed to drop the deleted items.
                            context.recAdapter.update(File(context.recAdapter.pathList[context.recAdapter.pathList.lastIndex]))


                            delay(150)

                            // The stored layout decides which toggle is offered: list mode shows
                            // the grid option and grid mode the list option, each only when the
                            // folder still has files.
                            if (context.settings.getBoolean("is_list_view", false))

                                context.menu.findItem(R.id.grid_view).isVisible = context.recAdapter.filesList.size > 0

                            else

                                context.menu.findItem(R.id.list_view).isVisible = context.recAdapter.filesList.size > 0

                            // Actions that need a selection are hidden because selection mode was
                            // ended above.
                            context.menu.findItem(R.id.share).isVisible = false
                            context.menu.findItem(R.id.selection).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.selectAll).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.show_extension).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.rename).isVisible = false
                            context.menu.findItem(R.id.create_archive).isVisible = false
                            context.menu.findItem(R.id.cancel_select).isVisible = false
                            // Folder-wide actions stay visible only while the reloaded filesList
                            // is not empty.
                            context.menu.findItem(R.id.search).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.hidden).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.sort_mode).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.folders_first).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.home).isVisible = true
                            // The memory card entry is shown only when currentPath holds a
                            // non-empty path.
                            context.menu.findItem(R.id.microsd_menu).isVisible = AppState.currentPath != ""
                            context.menu.findItem(R.id.properties_menu).isVisible = context.recAdapter.filesList.size > 0
                            context.menu.findItem(R.id.addToFavorites).isVisible = false

                            // Pull-to-refresh is turned back on for the reloaded folder view.
                            context.refreshLayout.isEnabled = true
                        }
                    }
                }
            }
            catch (e: ConcurrentModificationException) { }
        }
    }
}

/*
 * Copies each path in the adapter's copyList into the folder that is open, one item at a time, and
 * then resets the main screen's selection and paste state. unzip(index) is the entry point and
 * drives a chain: each step handles one index and then starts the next step itself, so progress
 * lives in fields rather than in a loop. When an item already exists at the destination,
 * showDialog asks the user, and its buttons restart the chain at the same or the next index;
 * replaceAll and replaceIndex carry that choice forward. Below Android R on a memory card,
 * unzipFilesToMicroSD writes through DocumentFile instead and uses targetDir as a moving cursor in
 * the tree. A run that passes the last index, or whose dialog is cancelled, ends in update(),
 * which dismisses the progress dialog.
 */
package com.zenmevik.explorer.tasks

import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.util.ConcurrentModificationException

/**
 * targetDir starts as the memory card's tree root, which is also kept in treeRoot and rootDir, and
 * is later reassigned to whichever document folder is being written into. It is read only on the
 * memory-card paths.
 */
class UnzipTo(var targetDir: DocumentFile? = null)
{
    /**
     * Taken from MainActivity's static instance when the object is constructed, so construction
     * throws if that instance is null.
     */
    val activity = MainActivity.instance!!
    /**
     * Progress dialog that the first unzip call shows and only update() dismisses.
     */
    private val notifier = MyProgressDialog()
    /**
     * Last index of destPaths as it stood at construction. showDialog builds destination names
     * from it, whereas unzip reads the last index afresh on each call.
     */
    private val lastIndex = activity.recAdapter.destPaths.lastIndex
    /**
     * Set from the dialog checkbox by either button. After Replace it lets later existing items be
     * overwritten through replaceIndex; after Do not replace it makes later existing items fall
     * into the silent skip branch.
     */
    private var replaceAll = false
    /**
     * Index that may be overwritten without a dialog, with -1 meaning none. Replace sets it to the
     * dialog's index, and while replaceAll holds, each copy step moves it to the following index,
     * so the permission travels down the list.
     */
    private var replaceIndex = -1
    /**
     * 1-based number of the top-level item whose folder contents unzipDirectoryToMicroSD is
     * writing, shown in its progress messages.
     */
    private var fileIndex = 1
    private var firstCall = true
    /**
     * Document folder that is open on the card. unzipFilesToMicroSD resets targetDir to it at
     * every step because the folder branches move targetDir into the new subfolder.
     */
    private var rootDir = targetDir
    /**
     * The memory-card tree root that the walk to the opened folder starts from.
     */
    private val treeRoot = targetDir

    /**
     * Asks, on the main thread, whether the item at index should replace the one already at the
     * destination. Replace records replaceAll and sets replaceIndex to index, then reruns
     * unzip(index), which now takes its overwrite branch. Do not replace moves on to index + 1, or
     * to update() past the end. Cancelling calls update() and so abandons every remaining item.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun showDialog(index: Int)
    {
        CoroutineScope(Dispatchers.Default)
            .launch {
                withContext(Dispatchers.Main)
                {
                    val builder = MaterialAlertDialogBuilder(activity)
                    val inflater = LayoutInflater.from(activity)
                    val view = inflater.inflate(
                        R.layout.replace_files_dialog, null
                    )
                    val box = view.findViewById<CheckBox>(R.id.replace_files_checkbox)
                    builder.setView(view)
                    // The file or folder wording follows the source item. On the memory-card path
                    // the name shown is that of the existing document found in targetDir;
                    // otherwise it is the name of the destination File built from lastIndex and
                    // starredNames.
                    builder.setMessage(
                        if (
                            AppState.isMemoryCard &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        ) {
                            if (File(activity.recAdapter.copyList[index]).isFile)
                                activity.getString(
                                    R.string.file_exists_replace,
                                    targetDir?.findFile(
                                        File(activity.recAdapter.copyList[index]).name
                                    )?.name!!
                                )
                            else activity.getString(
                                R.string.folder_exists_replace,
                                targetDir?.findFile(
                                    File(activity.recAdapter.copyList[index]).name
                                )?.name!!
                            )
                        } else {
                            if (File(
                                    activity.recAdapter.copyList[index]
                                ).isFile
                            ) activity.getString(
                                R.string.file_exists_replace,
                                File(activity.recAdapter.destPaths[lastIndex] +
                                        activity.recAdapter.starredNames[index]).name
                            )
                            else activity.getString(
                                R.string.folder_exists_replace,
                                File(activity.recAdapter.destPaths[lastIndex] +
                                        activity.recAdapter.starredNames[index]).name
                            )
                        }
                    )
                    builder.setPositiveButton(
                        activity.getString(R.string.replace),
                        DialogInterface.OnClickListener { _, _ ->
                            replaceAll = box.isChecked
                            replaceIndex = index
                            unzip(index)
                        }
                    )
                    builder.setNegativeButton(
                        activity.getString(R.string.do_not_replace),
                        DialogInterface.OnClickListener { _, _ ->
                            val i = index + 1
                            replaceAll = box.isChecked
                            if (i <= activity.recAdapter.copyList.lastIndex)
                                unzip(i)
                            else if (i > activity.recAdapter.copyList.lastIndex)
                            {
                                update()
                            }
                        }
                    )
                    builder.setOnCancelListener {
                        update()
                    }
                    builder.show()
                }
            }
    }

    /**
     * Runs on the main thread after the last item or a cancelled dialog. It dismisses the progress
     * dialog, clears the pending cut, copy, paste and selection state and the shared lists,
     * restores the normal menu and button, and reloads the list.
     */
    private fun update()
    {
        CoroutineScope(Dispatchers.Default)
            .launch {
                withContext(Dispatchers.Main)
                {
                    notifier.dismissDialog()

                    // Both FileTypes path lists are emptied as part of ending the paste.
                    FileTypes.renamedPaths.clear()
                    FileTypes.copiedPaths.clear()
                    activity.isCutPending = false

                    activity.isCopyPending = false
                    activity.isSelectionMode = false

                    activity.recAdapter.selectedPosition = -1
                    activity.menu.findItem(R.id.selection).isVisible = true
                    activity.menu.findItem(R.id.selectAll).isVisible = true
                    activity.menu.findItem(R.id.show_extension).isVisible = true
                    activity.menu.findItem(R.id.rename).isVisible = false
                    activity.menu.findItem(R.id.create_archive).isVisible = false
                    activity.menu.findItem(R.id.cancel_select).isVisible = false
                    activity.menu.findItem(R.id.hidden).isVisible = true
                    activity.menu.findItem(R.id.folders_first).isVisible = true
                    activity.menu.findItem(R.id.search).isVisible = true
                    activity.menu.findItem(R.id.sort_mode).isVisible = true
                    activity.menu.findItem(R.id.cancel_copy).isVisible = false
                    activity.menu.findItem(R.id.properties_menu).isVisible = true
                    // Only the opposite layout toggle is shown: the grid item when the list view
                    // setting is on, the list item otherwise.
                    if (activity.settings.getBoolean("is_list_view", false))
                        activity.menu.findItem(R.id.grid_view).isVisible = true
                    else activity.menu.findItem(R.id.list_view).isVisible = true
                    activity.menu.findItem(R.id.home).isVisible = true
                    activity.menu.findItem(R.id.share).isVisible = false
                    // The microSD item is hidden while currentPath is empty.
                    activity.menu.findItem(R.id.microsd_menu).isVisible =
                        AppState.currentPath != ""
                    activity.isPastePending = false
                    activity.recAdapter.isSelectMode = false
                    activity.refreshLayout.isEnabled = true
                    activity.recAdapter.copyList.clear()
                    activity.recAdapter.starredNames.clear()
                    activity.recAdapter.copyList.clear()
                    activity.isCopyPending = false
                    AppState.selectMode = false
                    AppState.isSearching = false
                    activity.fab.hide()
                    activity.fab.setImageResource(R.drawable.ic_add_white_24dp)
                    activity.fab.show()
                    activity.menu.findItem(R.id.create_folder).isVisible = false
                    // The list reloads from the folder that is last in destPaths at this moment.
                    activity.recAdapter.update(File(activity.recAdapter.destPaths[activity.recAdapter.destPaths.lastIndex]))
                    ClearTemp()
                }
            }
    }

    /**
     * Handles copyList[index] on a background coroutine and continues the chain by calling itself
     * with index + 1, or update() after the last item, so a list of n items runs as up to n nested
     * launches. Each item takes exactly one branch: ask (destination exists, no replaceAll, not
     * replaceIndex), overwrite (replaceIndex equals index), copy new (destination missing) or
     * skip.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun unzip(index: Int = 0)
    {
        // Only the first call shows the progress dialog; the recursive calls and those coming from
        // the dialog buttons reuse it.
        if(firstCall)
        {
            val msg = activity.getString(R.string.please_wait)
            notifier.show(activity, msg)
            firstCall = false
        }
        // Index into destPaths, not copyList. The inner i declared below indexes copyList instead.
        val destIndex = activity.recAdapter.destPaths.lastIndex
        // The copying runs on Dispatchers.Default. UI changes go through updateMessage, showDialog
        // and update, each of which switches to the main thread. A ConcurrentModificationException
        // ends the step silently, without calling the next step or update().
        CoroutineScope(Dispatchers.Default)
            .launch Unzip@{
                try
                {
                    if (
                        AppState.isMemoryCard &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ) unzipFilesToMicroSD(index)
                    else
                    {
                        // An item unpacked onto itself, or one that no longer exists, is skipped.
                        if (
                            File(activity.recAdapter.copyList[index]) ==
                            File(activity.recAdapter.destPaths[destIndex] +
                                    activity.recAdapter.starredNames[index]) ||
                            !File(activity.recAdapter.copyList[index]).exists()
                        ) {
                            if (index + 1 <= activity.recAdapter.copyList.lastIndex) unzip(index + 1)
                            else update()
                            return@Unzip
                        }
                        if (File(activity.recAdapter.copyList[index]).exists())
                        {
                            // Example: three items, the first two already at the destination.
                            // unzip(0) asks, and Replace with the box ticked sets replaceAll and
                            // replaceIndex 0. The rerun overwrites item 0 and sets replaceIndex 1,
                            // item 1 is overwritten and replaceIndex becomes 2, and item 2 is new
                            // and copied. Index 3 then passes lastIndex 2, so update() runs.
                            if (
                                File(activity.recAdapter.destPaths[destIndex] +
                                        activity.recAdapter.starredNames[index]).exists() &&
                                !replaceAll &&
                                replaceIndex != index
                            ) showDialog(index)
                            else if (
                                File(activity.recAdapter.destPaths[destIndex] +
                                        activity.recAdapter.starredNames[index]
                                ).exists() &&
                                replaceIndex == index
                            )
                            {
                                // The counter is 1-based: index 0 of a three-item list shows as 1
                                // of 3.
                                updateMessage(
                                    (index + 1).toString(),
                                    activity.recAdapter.copyList.size.toString(),
                                    File(activity.recAdapter.copyList[index]).name
                                )

                                // A file is overwritten by copyTo with overwrite set; a folder is
                                // merged by copyRecursively, which overwrites clashing files
                                // inside. A source that is neither file nor directory copies
                                // nothing but still advances.
                                if (File(activity.recAdapter.copyList[index]).isFile)
                                    File(activity.recAdapter.copyList[index]).copyTo(
                                        File(activity.recAdapter.destPaths[destIndex] +
                                                activity.recAdapter.starredNames[index]), true
                                    )
                                else if (
                                    File(activity.recAdapter.copyList[index]).isDirectory
                                ) File(activity.recAdapter.copyList[index]).copyRecursively(
                                    File(activity.recAdapter.destPaths[destIndex] +
                                            activity.recAdapter.starredNames[index]), true
                                )
                                // With replaceAll, the next index inherits permission to
                                // overwrite. Without it, replaceIndex stays at this index, so the
                                // next conflict asks again.
                                replaceIndex = if(replaceAll) index + 1
                                else replaceIndex
                                val j = index + 1
                                if (j <= activity.recAdapter.copyList.lastIndex)
                                    unzip(j)
                                else if (j > activity.recAdapter.copyList.lastIndex)
                                {
                                    update()
                                }
                            }
                            else if (
                                !File(activity.recAdapter.destPaths[destIndex] +
                                        activity.recAdapter.starredNames[index]).exists()
                            )
                            {
                                updateMessage(
                                    (index + 1).toString(),
                                    activity.recAdapter.copyList.size.toString(),
                                    File(activity.recAdapter.copyList[index]).name
                                )

                                if (File(activity.recAdapter.copyList[index]).isFile)
                                    File(activity.recAdapter.copyList[index]).copyTo(
                                        File(activity.recAdapter.destPaths[destIndex] +
                                                activity.recAdapter.starredNames[index]), true
                                    )
                                else if (
                                    File(activity.recAdapter.copyList[index]).isDirectory
                                ) File(activity.recAdapter.copyList[index]).copyRecursively(
                                    File(activity.recAdapter.destPaths[destIndex] +
                                            activity.recAdapter.starredNames[index]), true
                                )
                                val i = index + 1
                                // Keeps the replace-all permission moving even through items that
                                // needed no overwrite.
                                if (replaceAll && replaceIndex == index) replaceIndex = i
                                if (i <= activity.recAdapter.copyList.lastIndex)
                                    unzip(i)
                                else if (i > activity.recAdapter.copyList.lastIndex)
                                {
                                    update()
                                }
                            }
                            else
                            {
                                // Reached when the destination exists, replaceAll is set and
                                // replaceIndex is some other index, as after Do not replace with
                                // the box ticked. The item is skipped without asking.
                                val i = index + 1
                                if (i <= activity.recAdapter.copyList.lastIndex)
                                    unzip(i)
                                else if (i > activity.recAdapter.copyList.lastIndex)
                                {
                                    update()
                                }
                            }
                        }
                    }
                }
                catch(ignored: ConcurrentModificationException) {}
            }
    }

    /**
     * Posts the progress text on the main thread from the three strings passed in.
     */
    private fun updateMessage(currentCount: String, filesCount: String, fileName: String)
    {
        CoroutineScope(Dispatchers.Default)
            .launch {
                withContext(Dispatchers.Main)
                {
                    notifier.updateMessage(
                        activity.getString(R.string.unzipping_to,
                            currentCount,
                            filesCount,
                            fileName)
                    )
                }
            }
    }


    /**
     * Recursively copies the contents of file into the document folder held in targetDir, creating
     * one document per file and one folder per subdirectory. targetDir serves as the cursor: it is
     * moved into each new subfolder before recursing and restored afterwards. Because of that
     * shared field, two calls must not run at the same time on one object.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private suspend fun unzipDirectoryToMicroSD(file: File)
    {
        val files = file.listFiles()
        // A null listing or an empty folder copies nothing; the caller has already created the
        // folder itself.
        if(files.isNullOrEmpty()) return
        file.listFiles()!!.forEach { currentFile ->
            if(currentFile.isFile)
            {
                // The count stays at fileIndex for every nested file, so the dialog shows the
                // top-level item's number beside the inner file's name.
                updateMessage(
                    fileIndex.toString(),
                    activity.recAdapter.copyList.size.toString(),
                    currentFile.name
                )
                val outputFile = targetDir?.createFile(
                    "*/*",
                    currentFile.name
                )
                val outputStream =
                    activity.contentResolver.openOutputStream(
                        outputFile?.uri!!
                    )
                val fileInStream = FileInputStream(currentFile)
                // Bytes are streamed in 8192-byte chunks; read returns -1 at end of stream, which
                // ends the loop.
                val buffer = ByteArray(8192)
                var length: Int
                withContext(Dispatchers.IO)
                {
                    while (fileInStream.read(buffer).also { length = it } != -1)
                        outputStream?.write(buffer, 0, length)
                    fileInStream.close()
                    outputStream?.flush()
                    outputStream?.close()
                }
            }
            else
            {
                // The subfolder is looked up by name after creation and becomes the target for the
                // recursive call. parentDir then restores targetDir so that the remaining siblings
                // land in the folder being listed.
                val parentDir = targetDir
                targetDir?.createDirectory(currentFile.name)
                targetDir = targetDir?.findFile(currentFile.name)
                unzipDirectoryToMicroSD(currentFile)
                targetDir = parentDir
            }
        }
    }

    /**
     * Memory-card counterpart of unzip's per-item step, writing through DocumentFile, and reached
     * only through unzip. It points targetDir at the open folder, then asks about, overwrites,
     * copies or skips copyList[index] by the same rules, and continues with the next index or
     * update().
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private suspend fun unzipFilesToMicroSD(index: Int = 0)
    {
        // With nothing queued, the run ends at once, before any index is read.
        if(activity.recAdapter.copyList.isEmpty())
        {
            update()
            return
        }
        // Walks the document tree down to the folder currently open. Index 0 of pathHistory is not
        // walked.
        if(activity.recAdapter.pathHistory.size > 1)
        {
            // Walk the document tree down to the currently opened folder
            targetDir = treeRoot
            // Example: pathHistory [root, DCIM, Camera] gives
            // treeRoot.findFile("DCIM").findFile("Camera"). A name that is not found makes
            // targetDir null from that point on.
            for(i in 1..activity.recAdapter.pathHistory.lastIndex)
                targetDir = targetDir?.findFile(activity.recAdapter.pathHistory[i])
            rootDir = targetDir
        }
        // Resetting here undoes the move into a subfolder made by an earlier directory step.
        targetDir = rootDir
        if(!File(activity.recAdapter.copyList[index]).exists())
        {
            if(index + 1 <= activity.recAdapter.copyList.lastIndex) unzipFilesToMicroSD(index + 1)
            else update()
            return
        }
        // findFile looks only directly under targetDir, so the same name in a deeper folder does
        // not count as a conflict.
        if(targetDir?.findFile(File(activity.recAdapter.copyList[index]).name) != null &&
            !replaceAll && replaceIndex != index)
        {
            showDialog(index)
            return
        }
        else if(targetDir?.findFile(File(activity.recAdapter.copyList[index]).name) != null &&
            replaceIndex == index)
        {
            updateMessage(
                (index + 1).toString(),
                activity.recAdapter.copyList.size.toString(),
                File(activity.recAdapter.copyList[index]).name
            )
            if(File(activity.recAdapter.copyList[index]).exists())
                // The existing document is deleted before a new one is created under the same
                // name.
                targetDir?.findFile(File(activity.recAdapter.copyList[index]).name)?.delete()
            if(File(activity.recAdapter.copyList[index]).isFile)
            {
                val outputFile = targetDir?.createFile(
                    "*/*",
                    File(activity.recAdapter.copyList[index]).name
                )
                val outputStream =
                    activity.contentResolver.openOutputStream(
                        outputFile?.uri!!
                    )
                val fileInStream = FileInputStream(activity.recAdapter.copyList[index])
                val buffer = ByteArray(8192)
                var length: Int
                withContext(Dispatchers.IO)
                {
                    while (fileInStream.read(buffer).also { length = it } != -1)
                        outputStream?.write(buffer, 0, length)
                    fileInStream.close()
                    outputStream?.flush()
                    outputStream?.close()
                }
            }
            else if(File(activity.recAdapter.copyList[index]).isDirectory)
            {
                rootDir = targetDir
                targetDir?.createDirectory(File(activity.recAdapter.copyList[index]).name)
                targetDir = targetDir?.findFile(File(activity.recAdapter.copyList[index]).name)
                // Setting fileIndex to index + 1 keeps the counter for the folder's inner files
                // 1-based.
                fileIndex = index + 1
                // The directory copy runs in its own coroutine and is awaited: no next item,
                // or update(), can run before it finishes.
                CoroutineScope(Dispatchers.Default)
                    .launch {
                        unzipDirectoryToMicroSD(File(activity.recAdapter.copyList[index]))
                    }.join()
            }
            val i = index + 1
            // Same forwarding rule as in unzip: only replaceAll hands the overwrite permission to
            // index + 1.
            replaceIndex = if(replaceAll) index + 1 else replaceIndex
            if(i <= activity.recAdapter.copyList.lastIndex)
                // Here the next item starts in a fresh coroutine that is not awaited, whereas the
                // new-item branch below calls the next step directly inside the same coroutine.
                CoroutineScope(Dispatchers.Default)
                    .launch {
                        unzipFilesToMicroSD(i)
                    }
            else if(i > activity.recAdapter.copyList.lastIndex)
                update()
        }
        else if(targetDir?.findFile(File(activity.recAdapter.copyList[index]).name) == null)
        {
            val i = index + 1
            // Progress shows index + 1 of the list size, as in the overwrite branch.
            updateMessage(
                i.toString(),
                activity.recAdapter.copyList.size.toString(),
                File(activity.recAdapter.copyList[index]).name
            )
            if(File(activity.recAdapter.copyList[index]).isFile)
            {
                val outputFile = targetDir?.createFile(
                    "*/*",
                    File(activity.recAdapter.copyList[index]).name
                )
                val outputStream =
                    activity.contentResolver.openOutputStream(
                        outputFile?.uri!!
                    )
                val fileInStream = FileInputStream(activity.recAdapter.copyList[index])
                val buffer = ByteArray(8192)
                var length: Int
                withContext(Dispatchers.IO)
                {
                    while (fileInStream.read(buffer).also { length = it } != -1)
                        outputStream?.write(buffer, 0, length)
                    fileInStream.close()
                    outputStream?.flush()
                    outputStream?.close()
                }
            }
            else if(File(activity.recAdapter.copyList[index]).isDirectory)
            {
                rootDir = targetDir
                targetDir?.createDirectory(File(activity.recAdapter.copyList[index]).name)
                targetDir = targetDir?.findFile(File(activity.recAdapter.copyList[index]).name)
                // fileIndex takes the same 1-based number shown for this item.
                fileIndex = i
                CoroutineScope(Dispatchers.Default)
                    .launch {
                        unzipDirectoryToMicroSD(File(activity.recAdapter.copyList[index]))
                    }.join()
            }
            val j = index + 1
            // As in unzip, the permission moves on only when this index held it.
            if(replaceAll && replaceIndex == index) replaceIndex = j
            if(j <= activity.recAdapter.copyList.lastIndex)
                unzipFilesToMicroSD(j)
            else if(j > activity.recAdapter.copyList.lastIndex)
                update()
        }
        else
        {
            // An existing item while replaceAll is set but replaceIndex points elsewhere is
            // skipped without asking. The chain continues through unzip, which routes back here on
            // the memory-card path.
            val i = index + 1
            if(i <= activity.recAdapter.copyList.lastIndex)
                unzip(i)
            else if(i > activity.recAdapter.copyList.lastIndex)
                update()
        }
    }
}

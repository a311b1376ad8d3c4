/*
 * Copies the selected files and folders into the folder that is last in the adapter's path list,
 * and asks before it overwrites anything. copy() handles one entry per call. It launches a
 * coroutine that finishes by calling copy() for the next index, so the entries run strictly one
 * after another. On a memory card below Android 11 it hands over to copyFilesToMicroSD, which
 * writes through DocumentFile and content streams instead of java.io. replaceAll and resumeIndex
 * carry the user's overwrite answer from showDialog into the later steps, and the last step, or
 * cancelling the dialog, calls update(), which closes the progress dialog and restores the
 * selection, menu and list.
 */
package com.zenmevik.explorer.tasks

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState.currentPath
import com.zenmevik.explorer.AppState.selectMode
import com.zenmevik.explorer.AppState.isMemoryCard
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the entries of starredPaths into the last folder of pathList, one at a time. Each
 * step launches its own coroutine, which starts the next step. update() closes the run.
 */
internal class CopyFilesTask(internal var currentFolder: DocumentFile? = null) {
    /**
     * Throws a NullPointerException when the task is built if MainActivity.instance is not set.
     */
    internal val activity = MainActivity.instance!!
    /**
     * The folder that each memory-card step writes into. The walk in copyFilesToMicroSD resets it
     * whenever pathHistory holds more than one entry; otherwise it keeps the folder given to the
     * constructor.
     */
    private var parentFolder: DocumentFile? = currentFolder
    /**
     * The memory-card tree root that the walk to the opened subfolder starts from.
     */
    private val treeRoot = currentFolder
    /**
     * Shown once by the first copy() call and dismissed only by update().
     */
    private val progressNotifier = MyProgressDialog()
    /**
     * Fixed when the task is built and used by showDialog. copy() recomputes its own from
     * pathList on each call.
     */
    private val lastIndex = (activity.recAdapter.pathList.lastIndex)
    /**
     * Set from the dialog's checkbox on either button. When true, the last answer applies to later
     * conflicts: after Replace they are overwritten, and after Do not replace they are skipped.
     */
    private var replaceAll = false
    /**
     * The index whose overwrite the user approved, or -1 before any approval. Under replaceAll it
     * moves forward by one after each handled entry, so the approval follows the run. For example,
     * tapping Replace with the box ticked at index 2 sets it to 2, it becomes 3 after the copy,
     * and entry 3 is then overwritten without a question.
     */
    private var resumeIndex = -1
    /**
     * copy() runs once per entry, so this flag keeps the progress dialog from being shown again on
     * later calls.
     */
    private var firstCopy = true
    /**
     * The 1-based number of the top-level folder being copied to the card, shown in the progress
     * messages while its nested files are written.
     */
    private var currentFileNumber = 1

    /**
     * Handles one entry of starredPaths and returns at once. A new coroutine does the work and
     * then calls copy(index + 1) or update(), or pauses in showDialog until the user answers. The
     * destination of entry i is the last element of pathList with starredNames[i] appended as a
     * string.
     */
    internal fun copy(index: Int = 0) {
        if(firstCopy) {
            progressNotifier.show(activity, activity.getString(R.string.please_wait))
            firstCopy = false
        }
        // Read again on each step, so the destination is whichever folder is last in pathList at
        // that moment.
        val lastIndex = (activity.recAdapter.pathList.lastIndex)
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // In hidden-files mode below Android 11, copying goes through DocumentFile onto
                // the card, from this entry on.
                if(isMemoryCard && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                 // From here copyFilesToMicroSD runs the remaining entries itself. It comes back
                 // through copy() only when a source is missing.
                 copyFilesToMicroSD(index)
                }   else {
                    // An item copied onto itself, or one that no longer exists, is skipped.
                    if (File(activity.recAdapter.starredPaths[index]) == File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index])
                        || !File(activity.recAdapter.starredPaths[index]).exists()) {
                        // Every branch ends the same way: the next index while one remains,
                        // otherwise update(). With three entries, the step at index 2 sees that 3
                        // is greater than 2 and closes the run.
                        if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copy(index + 1)
                        else update()
                    } else {
                        // A conflict with no blanket choice and no approval for this index pauses
                        // the run in the dialog, whose buttons call copy() or update() to
                        // continue.
                        if (File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]).exists() && !replaceAll && resumeIndex != index) showDialog(
                            index
                        )
                        else if (File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]).exists() && resumeIndex == index) {
                            // Reached again through the dialog's Replace button, which sets
                            // resumeIndex to this index.
                            updateMessage(
                                (index + 1).toString(),
                                (activity.recAdapter.starredPaths.size).toString(),
                                File(activity.recAdapter.starredPaths[index]).name
                            )
                            // Both copies overwrite. copyRecursively merges into an existing
                            // folder: files with the same name are replaced, and other files
                            // already there stay.
                            if (File(activity.recAdapter.starredPaths[index]).isFile) File(activity.recAdapter.starredPaths[index]).copyTo(
                                File(
                                    activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]
                                ), true
                            )
                            else if (File(activity.recAdapter.starredPaths[index]).isDirectory) File(activity.recAdapter.starredPaths[index]).copyRecursively(
                                File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]),
                                true
                            )
                            // Without replaceAll, resumeIndex stays on this index, so a conflict
                            // at the next index asks again.
                            resumeIndex = if (replaceAll) index + 1 else resumeIndex
                            if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copy(index + 1)
                            else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) update()
                        } else if (!File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]).exists()) {
                            // The destination is free, so this is a plain copy with no question
                            // asked.
                            updateMessage(
                                (index + 1).toString(),
                                (activity.recAdapter.starredPaths.size).toString(),
                                File(activity.recAdapter.starredPaths[index]).name
                            )
                            if (File(activity.recAdapter.starredPaths[index]).isFile) File(activity.recAdapter.starredPaths[index]).copyTo(
                                File(
                                    activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]
                                ), true
                            )
                            else if (File(activity.recAdapter.starredPaths[index]).isDirectory) File(activity.recAdapter.starredPaths[index]).copyRecursively(
                                File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]),
                                true
                            )
                            // Under "replace" with the box ticked, the approval moves on to the next index.
                            if (replaceAll && resumeIndex == index) resumeIndex = index + 1
                            if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copy(index + 1)
                            else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) update()
                        } else {
                            // Reached when the destination exists, replaceAll is true and
                            // resumeIndex is not this index, as after Do not replace with the box
                            // ticked, so the entry is skipped.
                            if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copy(index + 1)
                            else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) update()
                        }
                    }
                }
            } catch (e: IndexOutOfBoundsException) {
                // Thrown, for example, when update() has already cleared the lists this step
                // reads. The toast needs the main thread.
                withContext(Dispatchers.Main) {
                    MessageToast(
                        activity,
                        e.message ?: activity.getString(R.string.unknown_error)
                    )
                }
            } catch (e: ConcurrentModificationException) {}
        }
    }

    /**
     * Asks whether to overwrite the entry at index, which already exists at the destination, and
     * resumes the run from the answer. The checkbox decides whether replaceAll stores that answer
     * for later conflicts.
     */
    private fun showDialog(index: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            // copy() steps call this from a background coroutine, so the dialog is built and shown
            // on the main thread.
            withContext(Dispatchers.Main) {
                val builder = MaterialAlertDialogBuilder(activity)
                val inflater = LayoutInflater.from(activity)
                val view: View = inflater.inflate(R.layout.replace_files_dialog, null)
                val checkBox = view.findViewById<CheckBox>(R.id.replace_files_checkbox)
                builder.setView(view)
                // On the card path the message names the source; otherwise it names the last
                // segment of the destination path.
                if(isMemoryCard && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    builder.setMessage(
                        if(File(activity.recAdapter.starredPaths[index]).isFile) activity.getString(
                            R.string.file_exists_replace, File(activity.recAdapter.starredPaths[index]).name
                        ) else activity.getString(
                            R.string.folder_exists_replace, File(activity.recAdapter.starredPaths[index]).name
                        )
                    )
                }   else builder.setMessage(
                    if (File(activity.recAdapter.starredPaths[index]).isFile) activity.getString(
                        R.string.file_exists_replace,
                        File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]).name
                    ) else activity.getString(
                        R.string.folder_exists_replace,
                        File(activity.recAdapter.pathList[lastIndex] + activity.recAdapter.starredNames[index]).name
                    )
                )
                // Re-enters copy() at the same index. Because resumeIndex now equals that index,
                // the step overwrites instead of asking.
                builder.setPositiveButton(activity.getString(R.string.replace)) { _, _ ->
                    replaceAll = checkBox.isChecked
                    resumeIndex = index
                    copy(index)
                }
                // Skips this entry. Both branches set replaceAll from the box, so later conflicts
                // follow the same answer.
                builder.setNegativeButton(activity.getString(R.string.do_not_replace)) { _, _ ->
                    if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) {
                        replaceAll = checkBox.isChecked
                        copy(index + 1)
                    } else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) {
                        replaceAll = checkBox.isChecked
                        update()
                    }
                }
                // Cancelling ends the whole run, and the remaining entries are not copied.
                builder.setOnCancelListener { update() }
                builder.show()
            }
        }
    }

    /**
     * Clears starredPaths and starredNames, which every copy step reads by index. It must
     * run only once the run is over. A step still running afterwards fails with
     * IndexOutOfBoundsException.
     */
    private fun update() {
        CoroutineScope(Dispatchers.Default).launch {
            // Called from background steps, so the UI work moves to the main thread.
            withContext(Dispatchers.Main) {
                progressNotifier.dismissDialog()
                // Resets the shared selection state in FileTypes and the activity so that no cut,
                // copy or paste stays pending.
                FileTypes.renamedPaths.clear()
                FileTypes.copiedPaths.clear()
                FileTypes.copiedNames.clear()
                activity.isCutPending = false
                activity.isCopyPending = false
                activity.isSelectionMode = false
                activity.recAdapter.selectedPosition = -1
                // Returns the menu to browsing mode: the browsing items are shown and the
                // selection-only actions are hidden.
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
                // Shows the item that switches to the other layout from the one saved in settings.
                if (activity.settings.getBoolean("is_list_view", false)) activity.menu.findItem(R.id.grid_view).isVisible =
                    true
                else activity.menu.findItem(R.id.list_view).isVisible = true
                activity.menu.findItem(R.id.home).isVisible = true
                activity.menu.findItem(R.id.share).isVisible = false
                activity.menu.findItem(R.id.microsd_menu).isVisible = currentPath != ""
                activity.isPastePending = false
                activity.recAdapter.isSelectMode = false
                activity.refreshLayout.isEnabled = true
                activity.recAdapter.starredPaths.clear()
                activity.recAdapter.starredNames.clear()
                activity.recAdapter.starredPaths.clear()
                activity.isCopyPending = false
                selectMode = false
                // The fab is hidden and shown again around the change back to the add icon.
                activity.fab.hide()
                activity.fab.setImageResource(R.drawable.ic_add_white_24dp)
                activity.fab.show()
                activity.menu.findItem(R.id.create_folder).isVisible = false
                // Reloads the open folder so the copied entries appear.
                activity.recAdapter.update(
                    File(activity.recAdapter.pathList[activity.recAdapter.pathList.lastIndex]))
            }
        }
    }

    /**
     * count is the 1-based position of the entry and filesCount is the total, so index 1 of 4
     * entries shows 2 of 4 with the file name. The update is posted to the main thread, so any
     * coroutine can call this.
     */
    private fun updateMessage(count: String, filesCount: String, fileName: String) {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                val message =
                    activity.getString(R.string.copy_files_progress, count, filesCount, fileName)
                progressNotifier.updateMessage(message)
            }
        }
    }

    // Recreates the folder's contents inside currentFolder on the card
    private suspend fun copyDirectoryToMicroSD(file: File) {
        // listFiles() returns null for a non-directory or an unreadable folder. Both cases, like
        // an empty folder, leave nothing to copy.
        if (file.listFiles().isNullOrEmpty()) return

        file.listFiles()!!.forEach inner@{ child ->
            if (child.isFile) {
                // The number shown stays at the top-level entry's currentFileNumber, while the
                // name changes with each nested file.
                updateMessage(
                    currentFileNumber.toString(),
                    (activity.recAdapter.starredPaths.size).toString(),
                    child.name
                )
                // The card file is created empty under the child's name with a generic MIME type,
                // and the loop below fills it from the source.
                val resultFile = currentFolder?.createFile("*/*", child.name)
                val resultFileOS = activity.contentResolver.openOutputStream(resultFile?.uri!!)
                val input = FileInputStream(child)
                val buffer = ByteArray(8 * 1024)
                // Copies in 8 KiB chunks on the IO dispatcher. read returns -1 at the end of the
                // stream, after which both streams are closed.
                withContext(Dispatchers.IO) {
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        resultFileOS?.write(buffer, 0, read)
                    }
                    input.close()
                    resultFileOS?.flush()
                    resultFileOS?.close()
                }
            } else {
                // Kept so that currentFolder can be restored after the recursion below.
                val folder = currentFolder
                currentFolder?.createDirectory(child.name)
                // currentFolder moves into the new subfolder before recursing and is moved
                // back here. copyFilesToMicroSD resets it from parentFolder on its next call.
                currentFolder = currentFolder?.findFile(child.name)
                copyDirectoryToMicroSD(child)
                currentFolder = folder
            }
        }
    }

    // Copies the entries of starredPaths onto the card through the storage access framework
    private suspend fun copyFilesToMicroSD(index: Int = 0) {
        // Handles the entry at index on the card and moves on to the next entry itself. An empty
        // list ends the run at once.
        if (activity.recAdapter.starredPaths.isEmpty()) {
            update()
            return
        }
        // Walk down from the card root to the opened subfolder
        if (activity.recAdapter.pathHistory.size > 1) {
            // Index 0 is skipped because the tree root stands for it.
            currentFolder = treeRoot
            // Each element of pathHistory after the first names one folder level, and findFile
            // steps down one level per element. A level that is not found leaves currentFolder
            // null.
            for (i in 1..activity.recAdapter.pathHistory.lastIndex) currentFolder =
                currentFolder?.findFile(activity.recAdapter.pathHistory[i])
            parentFolder = currentFolder
        }
        // Every call starts from parentFolder, which undoes any move into a subfolder made while
        // copying the previous entry.
        currentFolder = parentFolder
        // With no card entry of that name, the entry is copied directly. Otherwise the else branch
        // below handles the conflict.
        if (currentFolder?.findFile(File(activity.recAdapter.starredPaths[index]).name) == null) {
            if (File(activity.recAdapter.starredPaths[index]).exists()) {
                updateMessage(
                    (index + 1).toString(),
                    activity.recAdapter.starredPaths.size.toString(),
                    File(activity.recAdapter.starredPaths[index]).name
                )
                if (File(activity.recAdapter.starredPaths[index]).isFile) {
                    val resultFile =
                        currentFolder?.createFile("*/*", File(activity.recAdapter.starredPaths[index]).name)
                    // The !! throws if createFile returned null.
                    val resultFileOS = activity.contentResolver.openOutputStream(resultFile?.uri!!)
                    val input = FileInputStream(activity.recAdapter.starredPaths[index])
                    val buffer = ByteArray(8 * 1024)
                    withContext(Dispatchers.IO) {
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            resultFileOS?.write(buffer, 0, read)
                        }
                        input.close()
                        resultFileOS?.flush()
                        resultFileOS?.close()
                    }
                } else if (File(activity.recAdapter.starredPaths[index]).isDirectory) {
                    // currentFolder still equals parentFolder here, so the next entry is written
                    // beside this folder, not inside it.
                    parentFolder = currentFolder
                    currentFolder?.createDirectory(File(activity.recAdapter.starredPaths[index]).name)
                    currentFolder =
                        currentFolder?.findFile(File(activity.recAdapter.starredPaths[index]).name)
                    // Lets the nested progress messages show this entry's number.
                    currentFileNumber = index + 1
                    // This coroutine is awaited, so neither the next entry nor update() runs
                    // while this folder's contents are still being written.
                    CoroutineScope(Dispatchers.Default).launch {
                        copyDirectoryToMicroSD(File(activity.recAdapter.starredPaths[index]))
                    }.join()
                }
                // Carries a Replace-for-all approval past an entry that needed no question.
                if (replaceAll && resumeIndex == index) resumeIndex = index + 1
                // The next entry runs in this same coroutine through a direct call, so the call
                // chain grows by one level per entry.
                if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copyFilesToMicroSD(index + 1)
                else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) update()
            } else {
                // A missing source goes back through copy(), which launches a new coroutine and
                // re-enters this method at the next index.
                if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copy(index + 1)
                else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) update()
            }
        } else {
            try {
                // A conflict with no blanket choice and no approval hands over to the dialog, and
                // this call ends.
                if (currentFolder?.findFile(File(activity.recAdapter.starredPaths[index]).name)?.exists()!! && !replaceAll && resumeIndex != index) {
                    showDialog(index)
                    return
                }
                // "Do not replace" with the box ticked skips the later conflicts.
                else if (resumeIndex != index) {
                    if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) copyFilesToMicroSD(index + 1)
                    else update()
                    return
                }
                else if (currentFolder?.findFile(File(activity.recAdapter.starredPaths[index]).name)?.exists()!! && resumeIndex == index) {
                    // For an approved overwrite, only the progress message is updated here; the
                    // replacement follows after the try.
                    updateMessage(
                        (index + 1).toString(),
                        (activity.recAdapter.starredPaths.size).toString(),
                        File(activity.recAdapter.starredPaths[index]).name
                    )
                }
            } catch (e: NullPointerException) {
                // The toast is shown on the main thread, and the code after the catch still runs.
                withContext(Dispatchers.Main) {
                    MessageToast(
                        activity,
                        e.message ?: e.toString()
                    )
                }
            }
            // The existing card entry is removed first, because the writes below only create
            // entries.
            if (File(activity.recAdapter.starredPaths[index]).exists()) currentFolder?.findFile(File(activity.recAdapter.starredPaths[index]).name)
                ?.delete()
            if (File(activity.recAdapter.starredPaths[index]).isFile) {
                val resultFile =
                    currentFolder?.createFile("*/*", File(activity.recAdapter.starredPaths[index]).name)
                val resultFileOS = activity.contentResolver.openOutputStream(resultFile?.uri!!)
                val input = FileInputStream(activity.recAdapter.starredPaths[index])
                val buffer = ByteArray(8 * 1024)
                withContext(Dispatchers.IO) {
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        resultFileOS?.write(buffer, 0, read)
                    }
                    input.close()
                    resultFileOS?.flush()
                    resultFileOS?.close()
                }
            } else if (File(activity.recAdapter.starredPaths[index]).isDirectory) {
                parentFolder = currentFolder
                currentFolder?.createDirectory(File(activity.recAdapter.starredPaths[index]).name)
                currentFolder =
                    currentFolder?.findFile(File(activity.recAdapter.starredPaths[index]).name)
                currentFileNumber = index + 1
                CoroutineScope(Dispatchers.Default).launch {
                    copyDirectoryToMicroSD(File(activity.recAdapter.starredPaths[index]))
                }.join()
            }
            // As in copy(): under replaceAll the approval moves to the next index; otherwise the
            // next conflict asks again.
            resumeIndex = if (replaceAll) index + 1 else resumeIndex
            // Unlike the branch above, the next entry runs in a new coroutine that is not awaited.
            if (index + 1 <= activity.recAdapter.starredPaths.lastIndex) CoroutineScope(Dispatchers.Default).launch {
                copyFilesToMicroSD(index + 1)
            }
            else if (index + 1 > activity.recAdapter.starredPaths.lastIndex) update()
        }
    }
}

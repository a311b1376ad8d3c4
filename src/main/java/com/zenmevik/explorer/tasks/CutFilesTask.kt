/*
 * Moves the adapter's starred entries into the folder at pathList[destinationIndex], handling one
 * entry per step. It opens a progress dialog on the first step and ends the run with updateUi. cut
 * drives the plain-file route: it skips self-targets and missing sources, asks through showDialog
 * when the destination exists, copies with copyTo or copyRecursively, and then deletes the source
 * either directly or by walking the document tree along pathsQueue. On the memory-card route below
 * Android R, cutFilesToMicroSD finds the destination folder through pathHistory and streams bytes
 * into new documents, with cutDirectoryToMicroSD recursing into folders. replaceIndex and
 * replaceAll carry the user's replace choice from one step to the next, and targetDocument is a
 * shared cursor that each tree walk moves and resets.
 */
package com.zenmevik.explorer.tasks

import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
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
 * Moves the selected entries into the destination folder. If AppState.isMemoryCard is set and the
 * device runs below R, it goes through the document tree; otherwise it uses plain files.
 */
class CutFilesTask(document: DocumentFile? = null) {

    /**
     * Public, mutable cursor into the document tree. It starts as the constructor document and is
     * reassigned by every walk, both when deleting sources and when descending into folders during
     * a memory-card copy.
     */
    var targetDocument = document
    /**
     * Read once. The !! throws NullPointerException during construction if
     * MainActivity.getInstance() returns null. The lists are read through activity.recAdapter on
     * every access, so later changes to them are seen.
     */
    val activity = MainActivity.getInstance()!!

    /**
     * Opened on the first cut call and dismissed only in updateUi.
     */
    private val progressDialog = MyProgressDialog()

    /**
     * The destination is pathList at this index, read once at construction. Later changes to
     * pathList do not move it.
     */
    private val destinationIndex = activity.recAdapter.pathList.lastIndex
    /**
     * -1 means no entry is confirmed. The Replace button sets it to m, and it moves to the next
     * index when replaceAll is set. An entry whose index matches it is overwritten without asking.
     */
    private var replaceIndex = -1
    /**
     * True until the first cut call opens the progress dialog.
     */
    private var showProgress = true
    /**
     * 1-based entry number shown while a folder is copied to the memory card. It starts at 1 and
     * changes only when a directory entry begins.
     */
    private var currentFileNumber = 1
    /**
     * Cached destination folder in the document tree. It starts as the constructor document and is
     * replaced when pathHistory is walked in cutFilesToMicroSD.
     */
    private var rootDocument: DocumentFile? = document
    /**
     * The memory-card tree root that every walk starts from.
     */
    private val treeRoot = document

    /**
     * Taken from the dialog check box. Only a dialog button writes it, so once ticked it stays set
     * for the rest of the run.
     */
    private var replaceAll = false

    /**
     * Handles entry m of starredPaths, then calls itself with m + 1 until the last index, where
     * updateUi ends the run. Each call launches its own coroutine, so entries run one after
     * another. m must also be a valid index into starredNames.
     */
    fun cut(m: Int = 0) {
        // showProgress is cleared after the first call, so re-entries for later entries or from
        // the Replace button reuse the dialog that is already open.
        if (showProgress) {
            progressDialog.show(
                activity,
                activity.getString(R.string.please_wait)
            )

            showProgress = false
        }

        // The work runs off the main thread. Screen changes go through updateMessage, showDialog
        // and updateUi, and each of these switches to Main itself.
        CoroutineScope(Dispatchers.Default).launch {
            // Only ConcurrentModificationException is caught. An IOException from copyTo or
            // copyRecursively, both of which throw on failure by default, leaves the coroutine
            // before the source is deleted, and the run stops at that entry.
            try {
                // showDialog uses the same test, so when the Replace button calls cut(m) it lands
                // on the same route.
                if (AppState.isMemoryCard
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                )
                    // cutFilesToMicroSD chains through the remaining entries itself, so cut does
                    // not advance m on this route.
                    cutFilesToMicroSD(m)
                else {
                    // A source that resolves to its own destination, or no longer exists, is
                    // skipped.
                    if (File(activity.recAdapter.starredPaths[m]) == File(
                            activity.recAdapter.pathList[destinationIndex] + activity.recAdapter.starredNames[m]
                        ) || !File(activity.recAdapter.starredPaths[m]).exists()
                    ) {
                        // File equality in the test above compares path strings, not canonical
                        // paths. A source reached through a differently written but equivalent
                        // path is therefore not treated as its own destination.
                        if (m + 1 <= activity.recAdapter.starredPaths.lastIndex) cut(m + 1) else updateUi()
                    } else {

                        // The destination is the folder string with the name appended, for example
                        // "/a/Music/" + "x.mp3". The pathList entry must end in a separator for
                        // the name to land inside it. Three cases follow: an unconfirmed conflict
                        // opens the dialog, a confirmed one is overwritten, and a free name is
                        // copied.
                        if (File(
                                activity.recAdapter.pathList[destinationIndex] + activity.recAdapter.starredNames[m]
                            ).exists() && !replaceAll && replaceIndex != m
                        )
                            // showDialog returns at once and this coroutine ends here. The chain
                            // resumes only from a dialog button: Replace re-runs cut(m) with
                            // replaceIndex = m, and Do not replace moves on to m + 1.
                            showDialog(m)
                        else if (File(
                                activity.recAdapter.pathList[destinationIndex] + activity.recAdapter.starredNames[m]
                            ).exists() && replaceIndex == m
                        ) {
                            // Progress shows the 1-based position: m = 0 of three entries passes
                            // "1" and "3". updateMessage posts to Main without waiting, so the
                            // copy may start before the text changes.
                            updateMessage(
                                (m + 1).toString(),
                                activity.recAdapter.starredPaths.size.toString(),
                                File(activity.recAdapter.starredPaths[m]).name
                            )

                            when {
                                File(activity.recAdapter.starredPaths[m]).isFile -> {
                                    // Overwrite is true, so the existing destination file is
                                    // replaced.
                                    File(activity.recAdapter.starredPaths[m]).copyTo(
                                        File(
                                            activity.recAdapter.pathList[destinationIndex]
                                                    + activity.recAdapter.starredNames[m]
                                        ), true, DEFAULT_BUFFER_SIZE
                                    )
                                }
                                File(activity.recAdapter.starredPaths[m]).isDirectory -> {
                                    // With overwrite true this merges into the existing folder.
                                    // Colliding files are replaced, and destination files with no
                                    // counterpart in the source are kept.
                                    File(activity.recAdapter.starredPaths[m]).copyRecursively(
                                        File(
                                            activity.recAdapter.pathList[destinationIndex]
                                                    + activity.recAdapter.starredNames[m]
                                        ), true
                                    )
                                }
                            }

                            // Outside internal storage on older Android the source is removed through the document tree
                            if (activity.recAdapter.starredPaths[m].startsWith(
                                    Environment.getExternalStorageDirectory().absolutePath,
                                    true
                                )
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ) File(activity.recAdapter.starredPaths[m]).deleteRecursively()
                            else {
                                // Only sources under AppState.currentPath, compared ignoring case,
                                // are removed through the tree. For any other path the copy is
                                // made and the source is kept.
                                if (activity.recAdapter.starredPaths[m].startsWith(
                                        AppState.currentPath, true
                                    )
                                ) {
                                    // Walks from the tree root down pathsQueue, skipping index
                                    // 0, which stands for documentFile itself. For example,
                                    // ["root", "DCIM", "Camera"] gives findFile("DCIM"), then
                                    // findFile("Camera"). A missing segment turns targetDocument
                                    // to null, and the delete is skipped.
                                    targetDocument = activity.documentFile
                                    // When pathsQueue holds one element or none, the walk is
                                    // skipped and the name lookup below runs directly in
                                    // activity.documentFile.
                                    if (FileTypes.pathsQueue.size > 1) {
                                        val e = FileTypes.pathsQueue.lastIndex
                                        if (1 <= e) {
                                            for (i in 1..e)
                                                targetDocument =
                                                    targetDocument?.findFile(FileTypes.pathsQueue[i])
                                        }
                                    }
                                    // Deletes by name, so the source must be a direct child of the
                                    // folder reached through pathsQueue.
                                    targetDocument?.findFile(File(activity.recAdapter.starredPaths[m]).name)
                                        ?.delete()
                                }
                            }

                            val next = m + 1
                            // With replaceAll set, the next index is pre-marked as confirmed, so
                            // an existing destination there is overwritten without a dialog.
                            // Otherwise replaceIndex stays at m, and the next conflict asks again.
                            replaceIndex = if (replaceAll) next else replaceIndex
                            when {
                                next <= activity.recAdapter.starredPaths.lastIndex -> cut(next)
                                next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                            }
                        } else if (!File(
                                activity.recAdapter.pathList[destinationIndex] + activity.recAdapter.starredNames[m]
                            ).exists()
                        ) {
                            // Same progress and copy steps as the confirmed branch. Overwrite true
                            // changes nothing here, because the destination was just seen to be
                            // missing.
                            updateMessage(
                                (m + 1).toString(),
                                activity.recAdapter.starredPaths.size.toString(),
                                File(activity.recAdapter.starredPaths[m]).name
                            )
                            when {
                                File(activity.recAdapter.starredPaths[m]).isFile -> {
                                    File(activity.recAdapter.starredPaths[m]).copyTo(
                                        File(
                                            activity.recAdapter.pathList[destinationIndex]
                                                    + activity.recAdapter.starredNames[m]
                                        ), true, DEFAULT_BUFFER_SIZE
                                    )
                                }
                                File(activity.recAdapter.starredPaths[m]).isDirectory -> {
                                    File(activity.recAdapter.starredPaths[m]).copyRecursively(
                                        File(
                                            activity.recAdapter.pathList[destinationIndex]
                                                    + activity.recAdapter.starredNames[m]
                                        ), true
                                    )
                                }
                            }

                            // Same deletion rule as the confirmed branch: paths under the external
                            // storage directory, or any path on R and later, are deleted directly;
                            // the rest go through the document tree.
                            if (activity.recAdapter.starredPaths[m].startsWith(
                                    Environment.getExternalStorageDirectory().absolutePath,
                                    true
                                )
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ) File(activity.recAdapter.starredPaths[m]).deleteRecursively()
                            else {
                                if (activity.recAdapter.starredPaths[m].startsWith(
                                        AppState.currentPath, true
                                    )
                                ) {
                                    // This walk starts from activity.documentFile, whereas the
                                    // deletes in cutFilesToMicroSD start from treeRoot.
                                    targetDocument = activity.documentFile
                                    if (FileTypes.pathsQueue.size > 1) {
                                        val e = FileTypes.pathsQueue.lastIndex
                                        if (1 <= e) {
                                            for (i in 1..e)
                                                targetDocument =
                                                    targetDocument?.findFile(FileTypes.pathsQueue[i])
                                        }
                                    }
                                    targetDocument?.findFile(File(activity.recAdapter.starredPaths[m]).name)
                                        ?.delete()
                                }
                            }

                            val next = m + 1
                            // This keeps a replaceAll pre-mark moving past entries that have no
                            // conflict. With replaceAll set and replaceIndex = 3, entry 3 copies
                            // freely and replaceIndex becomes 4, so a conflict at entry 4 is
                            // overwritten without a dialog.
                            if (replaceAll && replaceIndex == m) replaceIndex = next
                            when {
                                next <= activity.recAdapter.starredPaths.lastIndex -> cut(next)
                                next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                            }
                        } else {
                            // Reached only when the destination exists, replaceAll is set and
                            // replaceIndex is not m. The entry is skipped and its source kept.
                            val next = m + 1
                            when {
                                next <= activity.recAdapter.starredPaths.lastIndex -> cut(next)
                                next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                            }
                        }
                    }
                }
            } catch (_: ConcurrentModificationException) { }
        }
    }

    /**
     * Builds the replace prompt on Main from a newly launched coroutine, so cut's background
     * coroutine can call it. The choice returns to the chain through replaceAll and replaceIndex
     * when a button re-enters cut.
     */
    private fun showDialog(m: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                val builder = MaterialAlertDialogBuilder(activity)
                val inflater = LayoutInflater.from(activity)
                // Inflated with a null parent, so the layout root's own layout parameters are not
                // applied. The dialog provides the container through setView.
                val view = inflater.inflate(R.layout.replace_files_dialog, null)
                val checkBox = view.findViewById<CheckBox>(R.id.replace_files_checkbox)
                builder.setView(view)

                // On the document-tree path the name is that of the source entry.
                if (AppState.isMemoryCard
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ) {
                    builder.setMessage(
                        if (File(activity.recAdapter.starredPaths[m]).isFile)
                            activity.getString(
                                R.string.file_exists_replace, File(
                                    activity.recAdapter.starredPaths[m]
                                ).name
                            )
                        else
                            activity.getString(
                                R.string.folder_exists_replace, File(
                                    activity.recAdapter.starredPaths[m]
                                ).name
                            )
                    )
                }
                else {
                    // On the plain-file route the name shown is the last segment of the
                    // destination path, which is also the last segment of starredNames[m].
                    builder.setMessage(
                        if (File(activity.recAdapter.starredPaths[m]).isFile)
                            activity.getString(
                                R.string.file_exists_replace,
                                File(
                                    activity.recAdapter.pathList[destinationIndex]
                                            + activity.recAdapter.starredNames[m]
                                ).name
                            )
                        else
                            activity.getString(
                                R.string.folder_exists_replace, File(
                                    activity.recAdapter.pathList[destinationIndex] +
                                            activity.recAdapter.starredNames[m]
                                ).name
                            )
                    )
                }

                // Replace stores the box as replaceAll, confirms this entry by setting
                // replaceIndex to m, and re-enters cut at the same index so the overwrite branch
                // runs. On the memory-card route, cut hands over to cutFilesToMicroSD again by the
                // same version test.
                builder.setPositiveButton(
                    activity.getString(R.string.replace)
                ) { _, _ ->
                    replaceAll = checkBox.isChecked
                    replaceIndex = m
                    cut(m)
                }
                builder.setNegativeButton(activity.getString(R.string.do_not_replace))
                { _, _ ->
                    val next = m + 1
                    // With the box ticked here, replaceAll is true but replaceIndex is not moved.
                    // Later entries whose destination exists then fail both dialog and overwrite
                    // checks and are skipped by the final else branch, keeping their sources.
                    replaceAll = checkBox.isChecked
                    when {
                        next <= activity.recAdapter.starredPaths.lastIndex -> cut(next)
                        next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                    }
                }
                // Dismissing the dialog without pressing a button ends the whole run through
                // updateUi. The remaining entries are left where they are.
                builder.setOnCancelListener {
                    updateUi()
                }.show()
            }
        }
    }
    /**
     * Passes index, count and fileName as the three format arguments of cut_files_progress and
     * posts the text to the dialog on Main. Callers do not wait for it.
     */
    private fun updateMessage(index: String, count: String, fileName: String) {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                progressDialog.updateMessage(
                    activity.getString(
                        R.string.cut_files_progress,
                        index,
                        count,
                        fileName
                    )
                )
            }
        }
    }

    /**
     * Must run on Main because it touches views and menus. It clears starredPaths, starredNames and
     * pathsQueue, so the next operation starts from empty lists.
     */
    private fun updateUi() {
        // Switches to Main itself, so cut's background coroutines and the dialog callbacks can
        // call it directly.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                // Closes the progress dialog and clears the selection lists and pending-operation
                // flags before the menu is restored.
                progressDialog.dismissDialog()
                FileTypes.selectedPaths.clear()
                FileTypes.selectedNames.clear()
                FileTypes.selectedIndexes.clear()
                activity.isCutPending = false
                activity.isCopyPending = false
                activity.isSelectionMode = false
                activity.recAdapter.setSelectedPosition(-1)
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

                // Only one of grid_view and list_view is made visible, chosen by the is_list_view
                // setting, which defaults to false and then picks list_view. The other item keeps
                // its visibility.
                if (activity.settings.getBoolean("is_list_view", false))
                    activity.menu.findItem(R.id.grid_view).isVisible = true
                else activity.menu.findItem(R.id.list_view).isVisible = true

                activity.menu.findItem(R.id.home).isVisible = true
                activity.menu.findItem(R.id.share).isVisible = false

                activity.menu.findItem(R.id.microsd_menu).isVisible =
                    AppState.currentPath != ""

                activity.isPastePending = false
                activity.recAdapter.isSelectMode = false
                activity.refreshLayout.isEnabled = true
                // starredPaths, starredNames and pathsQueue are emptied only here, after the last
                // step, so cut and cutFilesToMicroSD can index them during the whole run.
                activity.recAdapter.starredPaths.clear()
                activity.recAdapter.starredNames.clear()
                FileTypes.pathsQueue.clear()
                FileTypes.copiedPaths.clear()
                FileTypes.copiedNames.clear()
                activity.isCutPending = false
                AppState.selectMode = false
                activity.fab.hide()
                activity.fab.setImageResource(R.drawable.ic_add_white_24dp)
                activity.fab.show()
                activity.menu.findItem(R.id.create_folder).isVisible = false
                // Refreshes with pathList's current last entry rather than destinationIndex, so it
                // follows the folder shown when the run ends.
                activity.recAdapter.update(
                    File(
                        activity.recAdapter.pathList[activity.recAdapter.pathList.lastIndex]
                    )
                )
            }
        }
    }

    /**
     * Copies the contents of file into the document folder targetDocument points at, recursing
     * into subfolders. The caller must first point targetDocument at the destination folder, and
     * on return it points there again because each descent is undone. Nothing is deleted here; the
     * caller removes the source afterwards.
     */
    private suspend fun cutDirectoryToMicroSD(file: File) {
        val files = file.listFiles()
        // A null listing or an empty folder returns at once, which leaves the destination folder
        // the caller just created empty.
        if (files.isNullOrEmpty()) return
        else for (f in file.listFiles()!!) {
            if (f.isFile) {
                // The number shown is currentFileNumber, the 1-based position of the top-level
                // entry, so every file inside one folder shows the same number.
                updateMessage(
                    currentFileNumber.toString(), activity.recAdapter.starredPaths.size.toString(),
                    f.name
                )

                val fileOnMicroSD =
                    targetDocument?.createFile("*/*", f.name)
                val outputStream: OutputStream? =
                    activity.contentResolver.openOutputStream(fileOnMicroSD?.uri!!)
                val fileInput = FileInputStream(f)
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Bytes are copied on the IO dispatcher in DEFAULT_BUFFER_SIZE chunks. read
                // returns -1 at the end of the file, and only the count actually read is written,
                // so a short last chunk is not padded.
                withContext(Dispatchers.IO) {
                    while (true) {
                        val count = fileInput.read(buffer)
                        if (count == -1) break
                        outputStream?.write(buffer, 0, count)
                    }
                    fileInput.close()
                    outputStream?.flush()
                    outputStream?.close()
                }
            } else {
                // Saves the cursor and descends into a child named f.name, whether createDirectory
                // just made it or it already existed. The cursor is restored afterwards so later
                // siblings are written to the same folder.
                val parentDocument = targetDocument
                targetDocument?.createDirectory(f.name)
                targetDocument = targetDocument?.findFile(f.name)
                cutDirectoryToMicroSD(f)
                targetDocument = parentDocument
            }
        }
    }

    /**
     * Document-tree variant of cut. An empty starredPaths goes
     * straight to updateUi.
     */
    private suspend fun cutFilesToMicroSD(m: Int = 0) {
        if (activity.recAdapter.starredPaths.isNotEmpty()) {
            // Walk the document tree down to the target folder
            if (activity.recAdapter.pathHistory.size > 1) {
                targetDocument = treeRoot
                val e = activity.recAdapter.pathHistory.lastIndex
                if (1 <= e) {
                    for (i in 1..e)
                        targetDocument =
                            targetDocument?.findFile(activity.recAdapter.pathHistory[i])
                }
                rootDocument = targetDocument
            }
            // Resets the cursor on every call, which undoes the descent a previous directory entry
            // made. When pathHistory holds one element or none, the cached rootDocument is used,
            // and at first that is the constructor document.
            targetDocument = rootDocument

            if (File(activity.recAdapter.starredPaths[m]).exists()) {
                // Only an existing directory counts as a conflict here. An existing file with the
                // same name takes the free-name branch, where createFile is called without
                // deleting it.
                if (targetDocument?.findFile(
                        File(activity.recAdapter.starredPaths[m]).name
                    )?.isDirectory == true && !replaceAll && replaceIndex != m
                ) showDialog(m)
                else if (targetDocument?.findFile(
                        File(activity.recAdapter.starredPaths[m]).name
                    )?.isDirectory == true && replaceIndex == m
                ) {
                    // As in cut, next is both the 1-based position shown in progress and the index
                    // handed on.
                    val next = m + 1
                    updateMessage(
                        next.toString(), activity.recAdapter.starredPaths.size.toString(),
                        File(activity.recAdapter.starredPaths[m]).name
                    )

                    // Removes the conflicting destination entry before the copy below creates it
                    // again.
                    if (File(activity.recAdapter.starredPaths[m])
                            .exists()
                    ) targetDocument?.findFile(
                        File(activity.recAdapter.starredPaths[m]).name
                    )?.delete()

                    when {
                        File(activity.recAdapter.starredPaths[m])
                            .isFile -> {
                            val file =
                                targetDocument?.createFile(
                                    "*/*",
                                    File(activity.recAdapter.starredPaths[m]).name
                                )
                            val outputStream: OutputStream? =
                                activity.contentResolver.openOutputStream(file?.uri!!)
                            val fileInput =
                                FileInputStream(activity.recAdapter.starredPaths[m])
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            withContext(Dispatchers.IO) {
                                while (true) {
                                    val count = fileInput.read(buffer)
                                    if (count == -1) break
                                    outputStream?.write(buffer, 0, count)
                                }
                                fileInput.close()
                                outputStream?.flush()
                                outputStream?.close()
                            }
                        }
                        File(activity.recAdapter.starredPaths[m])
                            .isDirectory -> {

                            // rootDocument is set to the destination folder before the cursor
                            // descends, so the next call can return to it.
                            rootDocument = targetDocument
                            targetDocument?.createDirectory(
                                File(activity.recAdapter.starredPaths[m]).name
                            )
                            targetDocument =
                                targetDocument?.findFile(
                                    File(activity.recAdapter.starredPaths[m]).name
                                )
                            // Carries this entry's 1-based position into the progress messages of
                            // the recursive walk.
                            currentFileNumber = next
                            // The directory contents are copied before the source is removed.
                            cutDirectoryToMicroSD(File(activity.recAdapter.starredPaths[m]))
                        }
                    }

                    // The source is removed the same way as in the branch below.
                    if (activity.recAdapter.starredPaths[m].startsWith(Environment.getExternalStorageDirectory().absolutePath, true)
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ) File(activity.recAdapter.starredPaths[m]).deleteRecursively()
                    else if (activity.recAdapter.starredPaths[m].startsWith(AppState.currentPath, true)) {
                        // for 1..lastIndex is an empty range when pathsQueue holds one element or
                        // none, so the delete then runs directly in treeRoot.
                        var sourceDocument = treeRoot
                        for (i in 1..FileTypes.pathsQueue.lastIndex) sourceDocument = sourceDocument?.findFile(FileTypes.pathsQueue[i])
                        sourceDocument?.findFile(File(activity.recAdapter.starredPaths[m]).name)?.delete()
                    }

                    replaceIndex = if (replaceAll) next else replaceIndex
                    when {
                        next <= activity.recAdapter.starredPaths.lastIndex -> {
                            // Unlike the other branches, the next entry runs in a new coroutine
                            // here, so this call returns instead of nesting the rest of the run
                            // inside itself.
                            CoroutineScope(Dispatchers.Default).launch {
                                cutFilesToMicroSD(next)
                            }
                        }
                        next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                    }
                } else if (targetDocument?.findFile(
                        File(activity.recAdapter.starredPaths[m]).name
                    )?.isDirectory != true
                ) {
                    // The copy steps match the confirmed branch, except that nothing at the
                    // destination is deleted first.
                    val next = m + 1
                    updateMessage(
                        next.toString(), activity.recAdapter.starredPaths.size.toString(),
                        File(activity.recAdapter.starredPaths[m]).name
                    )

                    when {
                        File(activity.recAdapter.starredPaths[m])
                            .isFile -> {
                            val file =
                                targetDocument?.createFile(
                                    "*/*",
                                    File(activity.recAdapter.starredPaths[m]).name
                                )
                            val outputStream: OutputStream? =
                                activity.contentResolver.openOutputStream(file?.uri!!)
                            val fileInput =
                                FileInputStream(activity.recAdapter.starredPaths[m])
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            withContext(Dispatchers.IO) {
                                while (true) {
                                    val count = fileInput.read(buffer)
                                    if (count == -1) break
                                    outputStream?.write(buffer, 0, count)
                                }
                                fileInput.close()
                                outputStream?.flush()
                                outputStream?.close()
                            }
                        }
                        File(activity.recAdapter.starredPaths[m])
                            .isDirectory -> {

                            rootDocument = targetDocument
                            targetDocument?.createDirectory(
                                File(activity.recAdapter.starredPaths[m]).name
                            )
                            targetDocument = targetDocument?.findFile(
                                File(activity.recAdapter.starredPaths[m]).name
                            )
                            currentFileNumber = next
                            cutDirectoryToMicroSD(File(activity.recAdapter.starredPaths[m]))
                        }
                    }
                    // Same deletion rule as the confirmed branch above: direct deletion under the
                    // external storage directory or on R and later, the document tree otherwise.
                    if ((activity.recAdapter.starredPaths[m].startsWith(
                            Environment.getExternalStorageDirectory().absolutePath, true
                        )
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ) File(activity.recAdapter.starredPaths[m]).deleteRecursively()
                    else {
                        if (activity.recAdapter.starredPaths[m]
                                .startsWith(AppState.currentPath, true)
                        ) {
                            // Restarts from the tree root and walks pathsQueue from index 1 to
                            // reach the source's parent folder.
                            targetDocument = treeRoot
                            if (FileTypes.pathsQueue.size > 1) {
                                val e = FileTypes.pathsQueue.lastIndex
                                if (1 <= e) {
                                    for (i in 1..e)
                                        targetDocument =
                                            targetDocument?.findFile(
                                                FileTypes.pathsQueue[i]
                                            )
                                }
                                targetDocument?.findFile(
                                    File(activity.recAdapter.starredPaths[m]).name
                                )?.delete()
                            } else targetDocument?.findFile(File(activity.recAdapter.starredPaths[m]).name)
                                ?.delete()
                        }
                    }

                    // Same pre-mark advance as in cut: with replaceAll set and replaceIndex = m,
                    // the next entry is treated as confirmed.
                    if (replaceAll && replaceIndex == m) replaceIndex = next
                    when {
                        // The next entry runs by direct suspend recursion in this coroutine, so
                        // each entry handled here adds one nested call until updateUi.
                        next <= activity.recAdapter.starredPaths.lastIndex -> cutFilesToMicroSD(next)
                        next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                    }
                } else {
                    // Reached when a directory exists at the destination that is neither asked
                    // about nor confirmed. The entry is left as it is.
                    val next = m + 1
                    when {
                        // Skipped entries still advance the chain, and the last index hands over
                        // to updateUi.
                        next <= activity.recAdapter.starredPaths.lastIndex -> cutFilesToMicroSD(next)
                        next > activity.recAdapter.starredPaths.lastIndex -> updateUi()
                    }
                }
            }
        } else updateUi()
    }
}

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
 * Moves the selected entries into the destination folder. If AppState.isShowHidden is set and the
 * device runs below R, it goes through the document tree; otherwise it uses plain files.
 */
class CutFilesTask(document: DocumentFile? = null) {

    var targetDocument = document
    val activity = MainActivity.getInstance()!!

    private val progressDialog = MyProgressDialog()

    /**
     * The destination is targetPaths at this index, read once at construction. Later changes to
     * targetPaths do not move it.
     */
    private val lastSourceIndex = activity.recAdapter.targetPaths.lastIndex
    /**
     * -1 means no entry has been confirmed for replacement. It holds the index whose existing
     * destination may be overwritten.
     */
    private var currentIndex = -1
    private var showProgress = true
    /**
     * The 1-based progress number shown while a directory's contents are copied. It is set to next
     * before the walk starts.
     */
    private var filesDone = 1
    /**
     * The document the walk returns to before each entry is handled.
     */
    private var rootDocument: DocumentFile? = document

    private var replaceAll = false

    /**
     * Handles entry m of pathHistory, then calls itself with m + 1 until the last index, where
     * updateUi ends the run. Each call launches its own coroutine, so entries run one after
     * another. m must also be a valid index into relativeNames.
     */
    fun cut(m: Int = 0) {
        // The dialog is shown only on the first call. Recursive calls just update its message.
        if (showProgress) {
            progressDialog.show(
                activity,
                activity.getString(R.string.cut_files_progress)
            )

            showProgress = false
        }

        CoroutineScope(Dispatchers.Default).launch {
            // Only ConcurrentModificationException is caught. It ends the chain without calling
            // updateUi.
            try {
                if (AppState.isShowHidden
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                )
                    cutFilesToMicroSD()
                else {
                    // When the source resolves to its own destination, the coroutine returns.
                    // Nothing is copied or deleted, no later entry is processed, and updateUi is
                    // not called.
                    if (File(activity.pathHistory[m]) == File(
                            activity.recAdapter.targetPaths[lastSourceIndex] + activity.recAdapter.relativeNames[m]
                        )
                    ) return@launch

                    // A source that no longer exists has no else branch. The chain stops here as
                    // well.
                    if (File(activity.pathHistory[m]).exists()) {

                        // The destination exists, and replacing is neither global nor confirmed
                        // for m. The dialog's buttons resume the chain, so this call ends here.
                        if (File(
                                activity.recAdapter.targetPaths[lastSourceIndex] + activity.recAdapter.relativeNames[m]
                            ).exists() && !replaceAll && currentIndex != m
                        )
                            showDialog(m)
                        else if (File(
                                activity.recAdapter.targetPaths[lastSourceIndex] + activity.recAdapter.relativeNames[m]
                            ).exists() && currentIndex == m
                        ) {
                            updateMessage(
                                (m + 1).toString(),
                                activity.pathHistory.size.toString(),
                                File(activity.pathHistory[m]).name
                            )

                            when {
                                File(activity.pathHistory[m]).isFile -> {
                                    // overwrite = true replaces the existing file at the
                                    // destination.
                                    File(activity.pathHistory[m]).copyTo(
                                        File(
                                            activity.recAdapter.targetPaths[lastSourceIndex]
                                                    + activity.recAdapter.relativeNames[m]
                                        ), true, DEFAULT_BUFFER_SIZE
                                    )
                                }
                                File(activity.pathHistory[m]).isDirectory -> {
                                    // overwrite = true merges into an existing folder. Same-named
                                    // files are replaced, and files found only at the destination
                                    // stay.
                                    File(activity.pathHistory[m]).copyRecursively(
                                        File(
                                            activity.recAdapter.targetPaths[lastSourceIndex]
                                                    + activity.recAdapter.relativeNames[m]
                                        ), true
                                    )
                                }
                            }

                            // Outside internal storage on older Android the source is removed through the document tree
                            if (activity.pathHistory[m].startsWith(
                                    Environment.getExternalStorageDirectory().absolutePath,
                                    true
                                )
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ) File(activity.pathHistory[m]).deleteRecursively()
                            else {
                                // Only sources under AppState.currentPath are removed through the
                                // document tree. Any other source is left in place after the copy.
                                if (activity.pathHistory[m].startsWith(
                                        AppState.currentPath, true
                                    )
                                ) {
                                    // Walks from the tree root down pathSegments, skipping index
                                    // 0, which stands for documentFile itself. For example,
                                    // ["root", "DCIM", "Camera"] gives findFile("DCIM"), then
                                    // findFile("Camera"). A missing segment turns targetDocument
                                    // to null, and the delete is skipped.
                                    targetDocument = activity.documentFile
                                    if (activity.recAdapter.pathSegments.size > 1) {
                                        val e = activity.recAdapter.pathSegments.lastIndex
                                        if (1 <= e) {
                                            for (i in 1..e)
                                                targetDocument =
                                                    targetDocument?.findFile(activity.recAdapter.pathSegments[i])
                                        }
                                    }
                                    // Deletes by name, so the source must be a direct child of the
                                    // folder reached through pathSegments.
                                    targetDocument?.findFile(File(activity.pathHistory[m]).name)
                                        ?.delete()
                                }
                            }

                            val next = m + 1
                            // With replaceAll set, the next index is pre-marked as confirmed, so
                            // an existing destination there is overwritten without a dialog.
                            // Otherwise currentIndex stays at m, and the next conflict asks again.
                            currentIndex = if (replaceAll) next else currentIndex
                            when {
                                next <= activity.pathHistory.lastIndex -> cut(next)
                                next > activity.pathHistory.lastIndex -> updateUi()
                            }
                        } else if (!File(
                                activity.recAdapter.targetPaths[lastSourceIndex] + activity.recAdapter.relativeNames[m]
                            ).exists()
                        ) {
                            // The destination is free, so it is copied and the source removed, the
                            // same way as the overwrite branch.
                            updateMessage(
                                (m + 1).toString(),
                                activity.pathHistory.size.toString(),
                                File(activity.pathHistory[m]).name
                            )
                            when {
                                File(activity.pathHistory[m]).isFile -> {
                                    File(activity.pathHistory[m]).copyTo(
                                        File(
                                            activity.recAdapter.targetPaths[lastSourceIndex]
                                                    + activity.recAdapter.relativeNames[m]
                                        ), true, DEFAULT_BUFFER_SIZE
                                    )
                                }
                                File(activity.pathHistory[m]).isDirectory -> {
                                    File(activity.pathHistory[m]).copyRecursively(
                                        File(
                                            activity.recAdapter.targetPaths[lastSourceIndex]
                                                    + activity.recAdapter.relativeNames[m]
                                        ), true
                                    )
                                }
                            }

                            if (activity.pathHistory[m].startsWith(
                                    Environment.getExternalStorageDirectory().absolutePath,
                                    true
                                )
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ) File(activity.pathHistory[m]).deleteRecursively()
                            else {
                                if (activity.pathHistory[m].startsWith(
                                        AppState.currentPath, true
                                    )
                                ) {
                                    targetDocument = activity.documentFile
                                    if (activity.recAdapter.pathSegments.size > 1) {
                                        val e = activity.recAdapter.pathSegments.lastIndex
                                        if (1 <= e) {
                                            for (i in 1..e)
                                                targetDocument =
                                                    targetDocument?.findFile(activity.recAdapter.pathSegments[i])
                                        }
                                    }
                                    targetDocument?.findFile(File(activity.pathHistory[m]).name)
                                        ?.delete()
                                }
                            }

                            val next = m + 1
                            when {
                                next <= activity.pathHistory.lastIndex -> cut(next)
                                next > activity.pathHistory.lastIndex -> updateUi()
                            }
                        } else {
                            // The destination exists, but this index is neither asked about nor
                            // confirmed, so the entry is skipped and its source kept.
                            val next = m + 1
                            when {
                                next <= activity.pathHistory.lastIndex -> cut(next)
                                next > activity.pathHistory.lastIndex -> updateUi()
                            }
                        }
                    }
                }
            } catch (_: ConcurrentModificationException) { }
        }
    }

    /**
     * Always builds the dialog on Main. Replace re-runs cut(m) for the same entry, Do not replace
     * moves to m + 1, and cancelling ends the whole run.
     */
    private fun showDialog(m: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                val builder = MaterialAlertDialogBuilder(activity)
                val inflater = LayoutInflater.from(activity)
                val view = inflater.inflate(R.layout.replace_files_dialog, null)
                val checkBox = view.findViewById<CheckBox>(R.id.replace_files_checkbox)
                builder.setView(view)

                // On the document-tree path the name comes from the document matching copyList[m].
                // !! throws if targetDocument has no such child.
                if (AppState.isShowHidden
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ) {
                    builder.setMessage(
                        if (File(activity.recAdapter.copyList[m]).isFile)
                            activity.getString(
                                R.string.file_exists_replace, targetDocument?.findFile(
                                    activity.recAdapter.copyList[m]
                                )?.name!!
                            )
                        else
                            activity.getString(
                                R.string.folder_exists_replace, targetDocument?.findFile(
                                    activity.recAdapter.copyList[m]
                                )?.name!!
                            )
                    )
                }
                else {
                    builder.setMessage(
                        if (File(activity.pathHistory[m]).isFile)
                            activity.getString(
                                R.string.file_exists_replace,
                                File(
                                    activity.recAdapter.targetPaths[lastSourceIndex]
                                            + activity.recAdapter.relativeNames[m]
                                ).name
                            )
                        else
                            activity.getString(
                                R.string.folder_exists_replace, File(
                                    activity.recAdapter.targetPaths[lastSourceIndex] +
                                            activity.recAdapter.relativeNames[m]
                                ).name
                            )
                    )
                }

                builder.setPositiveButton(
                    activity.getString(R.string.replace)
                ) { _, _ ->
                    replaceAll = checkBox.isChecked
                    // Marking m as confirmed before re-entering cut(m) is what makes that call
                    // take the overwrite branch instead of showing this dialog again.
                    currentIndex = m
                    cut(m)
                }
                builder.setNegativeButton(activity.getString(R.string.do_not_replace))
                { _, _ ->
                    val next = m + 1
                    // With the box ticked here, replaceAll is true but currentIndex is not moved.
                    // Later entries whose destination exists then fail both dialog and overwrite
                    // checks and are skipped by the final else branch, keeping their sources.
                    replaceAll = checkBox.isChecked
                    when {
                        next <= activity.pathHistory.lastIndex -> cut(next)
                        next > activity.pathHistory.lastIndex -> updateUi()
                    }
                }
                // Cancelling ends the whole run through updateUi. Remaining entries are left
                // untouched.
                builder.setOnCancelListener {
                    updateUi()
                }.show()
            }
        }
    }
    /**
     * Posts to Main without waiting, so the shown message can trail the copy in progress.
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
     * Must run on Main because it touches views and menus. It clears pathHistory, copyList and
     * pathSegments, so the next operation starts from empty lists.
     */
    private fun updateUi() {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                FileTypes.selectedPaths.clear()
                FileTypes.selectedNames.clear()
                FileTypes.selectedIndexes.clear()
                activity.setSortActive(false)
                activity.setSearchMode(false)
                activity.setSelectionMode(false)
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

                // Shows the item for switching to the other layout than the current one.
                if (activity.settings.getBoolean("is_list_view", false))
                    activity.menu.findItem(R.id.grid_view).isVisible = true
                else activity.menu.findItem(R.id.list_view).isVisible = true

                activity.menu.findItem(R.id.home).isVisible = true
                activity.menu.findItem(R.id.share).isVisible = false

                activity.menu.findItem(R.id.microsd_menu).isVisible =
                    AppState.currentPath != ""

                activity.setFilterActive(false)
                activity.recAdapter.setSelectionEnabled(false)
                activity.refreshLayout.isEnabled = true
                activity.recAdapter.copyList.clear()
                activity.recAdapter.copyList.clear()
                activity.recAdapter.pathSegments.clear()
                activity.pathHistory.clear()
                activity.setSortActive(false)
                AppState.setSelectMode(false)
                activity.fab.l()
                activity.fab.setImageResource(R.drawable.ic_add_white_24dp)
                activity.fab.t()
                activity.menu.findItem(R.id.create_folder).isVisible = false
                // Reloads the destination folder, the last target path, so the moved entries
                // appear.
                activity.recAdapter.setCurrentDir(
                    File(
                        activity.recAdapter.targetPaths[activity.recAdapter.targetPaths.lastIndex]
                    )
                )
            }
        }
    }

    private suspend fun cutDirectoryFromMicroSD(file: File) {
        val files = file.listFiles()
        // An empty folder, or one whose listing returns null, adds nothing inside the created
        // directory.
        if (files.isNullOrEmpty()) return
        else for (f in file.listFiles()!!) {
            if (f.isFile) {
                updateMessage(
                    filesDone.toString(), activity.recAdapter.copyList.size.toString(),
                    f.name
                )

                // createFile can return null, and the !! on its uri then throws.
                val fileFromMicroSD =
                    targetDocument?.createFile("*/*", f.name)
                val inputStream: OutputStream? =
                    activity.contentResolver.openOutputStream(fileFromMicroSD?.uri!!)
                val fileInput = FileInputStream(f)
                val buffer = byteArrayOf(DEFAULT_BUFFER_SIZE.toByte())
                // The byte copy runs on the IO dispatcher. The streams are flushed and closed once
                // read returns -1.
                withContext(Dispatchers.IO) {
                    while (true) {
                        val count = fileInput.read(buffer)
                        if (count == -1) break
                        inputStream?.write(buffer, 0, count)
                    }
                    fileInput.close()
                    inputStream?.flush()
                    inputStream?.close()
                }
            } else {
                targetDocument?.createDirectory(f.name)
                targetDocument = targetDocument?.findFile(f.name)
                cutDirectoryFromMicroSD(f)
            }
        }
    }

    /**
     * Document-tree variant that walks copyList instead of pathHistory. An empty copyList goes
     * straight to updateUi.
     */
    private suspend fun cutFilesToMicroSD(m: Int = 0) {
        if (activity.recAdapter.copyList.isNotEmpty()) {
            // Walk the document tree down to the target folder
            if (activity.recAdapter.rootSegments.size > 1) {
                val e = activity.recAdapter.rootSegments.lastIndex
                if (1 <= e) {
                    for (i in 1..e)
                        targetDocument =
                            targetDocument?.findFile(activity.recAdapter.rootSegments[i])
                }
                // Keeps the walked target so that each later call restarts from it.
                rootDocument = targetDocument
            }
            targetDocument = rootDocument

            if (File(activity.recAdapter.copyList[m]).exists()) {
                // Conflicts are detected only for directories at the target. An existing
                // non-directory entry goes to the next branch without a dialog.
                if (targetDocument?.findFile(
                        activity.recAdapter.copyList[m]
                    )?.isDirectory == true && !replaceAll && currentIndex != m
                ) showDialog(m)
                else if (targetDocument?.findFile(
                        activity.recAdapter.copyList[m]
                    )?.isDirectory == true && currentIndex == m
                ) {
                    val next = m + 1
                    updateMessage(
                        next.toString(), activity.recAdapter.copyList.size.toString(),
                        File(activity.recAdapter.copyList[m]).name
                    )

                    // Removes the existing destination first, so the copy is created fresh in its
                    // place.
                    if (File(activity.recAdapter.copyList[m])
                            .exists()
                    ) targetDocument?.findFile(
                        File(activity.recAdapter.copyList[m]).name
                    )?.delete()

                    when {
                        File(activity.recAdapter.copyList[m])
                            .isFile -> {
                            val file =
                                targetDocument?.createFile(
                                    "*/*",
                                    File(activity.recAdapter.copyList[m]).name
                                )
                            val inputStream: OutputStream? =
                                activity.contentResolver.openOutputStream(file?.uri!!)
                            val fileInput =
                                FileInputStream(activity.recAdapter.copyList[m])
                            val buffer = byteArrayOf(DEFAULT_BUFFER_SIZE.toByte())
                            withContext(Dispatchers.IO) {
                                while (true) {
                                    val count = fileInput.read(buffer)
                                    if (count == -1) break
                                    inputStream?.write(buffer, 0, count)
                                }
                                fileInput.close()
                                inputStream?.flush()
                                inputStream?.close()
                            }
                        }
                        File(activity.recAdapter.copyList[m])
                            .isDirectory -> {

                            // Remembers the current folder before descending, because
                            // targetDocument is moved into the new directory.
                            rootDocument = targetDocument
                            targetDocument?.createDirectory(
                                File(activity.recAdapter.copyList[m]).name
                            )
                            targetDocument =
                                targetDocument?.findFile(
                                    File(activity.recAdapter.copyList[m]).name
                                )
                            filesDone = next
                            // The directory contents are copied in a separate coroutine that is
                            // not awaited. The chain moves on to the next entry, or to updateUi,
                            // while it runs, and both advance the shared targetDocument.
                            CoroutineScope(Dispatchers.Default).launch {
                                cutDirectoryFromMicroSD(
                                    File(
                                        activity.recAdapter.copyList[m]
                                    )
                                )
                            }
                        }
                    }

                    // Same pre-marking as in cut, so with replaceAll the next existing directory
                    // is overwritten without asking.
                    currentIndex = if (replaceAll) next else currentIndex
                    when {
                        next <= activity.recAdapter.copyList.lastIndex -> {
                            CoroutineScope(Dispatchers.Default).launch {
                                cutFilesToMicroSD(next)
                            }
                        }
                        next > activity.recAdapter.copyList.lastIndex -> updateUi()
                    }
                } else if (targetDocument?.findFile(
                        activity.recAdapter.copyList[m]
                    )?.isDirectory == false
                ) {
                    val next = m + 1
                    updateMessage(
                        next.toString(), activity.recAdapter.copyList.size.toString(),
                        File(activity.recAdapter.copyList[m]).name
                    )

                    when {
                        File(activity.recAdapter.copyList[m])
                            .isFile -> {
                            val file =
                                targetDocument?.createFile(
                                    "*/*",
                                    File(activity.recAdapter.copyList[m]).name
                                )
                            val inputStream: OutputStream? =
                                activity.contentResolver.openOutputStream(file?.uri!!)
                            val fileInput =
                                FileInputStream(activity.recAdapter.copyList[m])
                            val buffer = byteArrayOf(DEFAULT_BUFFER_SIZE.toByte())
                            withContext(Dispatchers.IO) {
                                while (true) {
                                    val count = fileInput.read(buffer)
                                    if (count == -1) break
                                    inputStream?.write(buffer, 0, count)
                                }
                                fileInput.close()
                                inputStream?.flush()
                                inputStream?.close()
                            }
                        }
                        File(activity.recAdapter.copyList[m])
                            .isDirectory -> {

                            rootDocument = targetDocument
                            targetDocument?.createDirectory(
                                File(activity.recAdapter.copyList[m]).name
                            )
                            targetDocument = targetDocument?.findFile(
                                File(activity.recAdapter.copyList[m]).name
                            )
                            filesDone = next
                            CoroutineScope(Dispatchers.Default).launch {
                                cutDirectoryFromMicroSD(
                                    File(
                                        activity.recAdapter.copyList[m]
                                    )
                                )
                            }
                        }
                    }
                    // The source is deleted directly when it lies under external storage or on R
                    // and later. Otherwise it is removed through the document tree.
                    if ((activity.recAdapter.copyList[m].startsWith(
                            Environment.getExternalStorageDirectory().absolutePath, true
                        )
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ) File(activity.recAdapter.copyList[m]).deleteRecursively()
                    else {
                        if (activity.recAdapter.copyList[m]
                                .startsWith(AppState.currentPath, true)
                        ) {
                            // Restarts from rootDocument and walks pathSegments from index 1 to
                            // reach the source's parent folder.
                            targetDocument = rootDocument
                            if (activity.recAdapter.pathSegments.size > 1) {
                                val e = activity.recAdapter.pathSegments.lastIndex
                                if (1 <= e) {
                                    for (i in 1..e)
                                        targetDocument =
                                            targetDocument?.findFile(
                                                activity.recAdapter.pathSegments[i]
                                            )
                                }
                                targetDocument?.findFile(
                                    File(activity.recAdapter.copyList[m]).name
                                )?.delete()
                            } else targetDocument?.findFile(File(activity.recAdapter.copyList[m]).name)
                                ?.delete()
                        }
                    }

                    when {
                        next <= activity.recAdapter.copyList.lastIndex -> cutFilesToMicroSD(next)
                        next > activity.recAdapter.copyList.lastIndex -> updateUi()
                    }
                } else {
                    // Reached when findFile finds nothing named copyList[m], or when a directory
                    // exists that is neither asked about nor confirmed. The entry is left as it
                    // is.
                    val next = m + 1
                    when {
                        next <= activity.recAdapter.copyList.lastIndex -> cutFilesToMicroSD(next)
                        next > activity.recAdapter.copyList.lastIndex -> updateUi()
                    }
                }
            }
        } else updateUi()
    }
}

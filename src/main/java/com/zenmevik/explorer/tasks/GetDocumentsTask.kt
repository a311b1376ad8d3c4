/*
 * Finds document files on device storage in the background and then rebuilds the main screen's
 * file list around them. Construction clears the shared docPath and searchList and shows a
 * progress dialog on the main thread. It then walks external storage recursively on a background
 * dispatcher, followed by the SD card when MainActivity.hasSdCard() reports one. Each regular file
 * goes through addFileIfMatches, which appends matching absolute paths to FileTypes.docPath. Back
 * on the main thread the list is sorted, the dialog is dismissed, a new FilesAdapter is bound, and
 * the menu items, AppState selection flags and toolbar title are reset for the documents view.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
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

/**
 * Scans external storage, and the SD card when present, for files of a chosen category, then shows
 * them in the main list. Work starts as soon as an instance is constructed; results go into the
 * shared FileTypes.docPath list.
 */
class GetDocumentsTask(
    private var includeAllDocuments: Boolean = true,
    private var includeText: Boolean = false,
    private var includeWeb: Boolean = false,
    private var includeXml: Boolean = false,
    private var includeWord: Boolean = false,
    private var includeSpreadsheets: Boolean = false,
    private var includePdf: Boolean = false,
    private var includePresentations: Boolean = false
) {

    /**
     * Property initializers run before the init block below, so MainActivity.instance must already
     * be set when the task is constructed; otherwise the !! throws a NullPointerException. Every
     * UI change in this class goes through this activity.
     */
    val context = MainActivity.instance!!
    /**
     * Shown at the start of the coroutine and dismissed only after both the scan and the sort
     * finish, so it covers the whole walk.
     */
    private val progressDialog = MyProgressDialog()

    init {
        // Both shared lists are emptied before scanning so that results from an earlier run never
        // mix with this one; the scan then appends to docPath in place.
        FileTypes.docPath.clear()
        FileTypes.searchList.clear()

        // The walk runs on Dispatchers.Default to keep file I/O off the main thread, and each
        // withContext(Dispatchers.Main) block hops back for UI work.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                progressDialog.show(
                    context,
                    context.getString(R.string.please_wait)
                )
            }
            // Suspends until the storage walk, and the SD card walk when it applies, have
            // returned, so docPath is complete before the UI block below reads it.
            getDocuments()
            withContext(Dispatchers.Main) {
                // Sorted before the adapter is built, so the list appears in sorted order as soon
                // as it is shown.
                FileActions().sortList(FileTypes.docPath)
                progressDialog.dismissDialog()
                // Clears the paths held by the adapter that is currently bound, before that
                // adapter is replaced a few steps later.
                context.recAdapter.pathList.clear()
                AppState.homePath = "/documents"
                // The saved is_list_view preference picks the layout and defaults to grid when it
                // was never stored. In either case, the menu item that switches to the other
                // layout is shown only when at least one document was found.
                if (context.settings.getBoolean(
                        "is_list_view",
                        false
                    )
                ) {
                    context.recView.layoutManager =
                        LinearLayoutManager(
                            context,
                            RecyclerView.VERTICAL,
                            false
                        )
                    context.menu.findItem(R.id.grid_view).apply {
                        setVisible(FileTypes.docPath.size > 0)
                    }
                } else {
                    // The column count grows with screen density. For example, density 1.0 gives 3
                    // columns, 1.5 gives 4 and 3.0 gives 5.
                    context.recView.layoutManager = GridLayoutManager(
                        context,
                        when (context.resources.displayMetrics.density) {
                            in 0.0..1.44 -> 3
                            in 1.45..1.94 -> 4
                            else -> 5
                        }
                    )
                    context.menu.findItem(R.id.list_view)?.apply {
                        setVisible(FileTypes.docPath.size > 0)
                    }
                }
                // A new adapter is built from FileTypes.docPath, which now holds the sorted scan
                // results.
                context.recAdapter =
                    FilesAdapter(FileTypes.docPath)
                context.toolbar.title =
                    context.getString(R.string.documents)
                // The adapter's select mode is a separate setting from AppState.selectMode, which
                // is cleared further down.
                context.recAdapter.setSelectMode(true)
                context.recView.adapter = context.recAdapter
                // A scroll position saved in AppState is applied once, and the flag is then
                // cleared so later runs of this task do not jump to it again.
                if (AppState.isScrollPending) {
                    context.recView.scrollToPosition(AppState.scrollPosition)
                    AppState.isScrollPending = false
                }
                // Actions that work on the whole list, such as selection, select all, sort,
                // extension display and search, appear only when the scan found at least one
                // document. Per-item actions such as rename, share and properties stay hidden
                // because nothing is selected yet.
                context.menu.findItem(R.id.selection).apply {
                    setVisible(FileTypes.docPath.size > 0)
                }
                context.menu.findItem(R.id.selectAll).apply {
                    setVisible(FileTypes.docPath.size > 0)
                }
                context.menu.findItem(R.id.sort_mode).apply {
                    setVisible(FileTypes.docPath.size > 0)
                }
                context.menu.findItem(R.id.show_extension).apply {
                    setVisible(FileTypes.docPath.size > 0)
                }
                context.menu.findItem(R.id.addToFavorites).apply {
                    setVisible(false)
                }
                context.menu.findItem(R.id.rename).apply {
                    setVisible(false)
                }
                context.menu.findItem(R.id.create_archive).apply {
                    setVisible(false)
                }
                context.menu.findItem(R.id.cancel_select).apply {
                    setVisible(false)
                }
                context.menu.findItem(R.id.search).apply {
                    setVisible(FileTypes.docPath.size > 0)
                }
                context.menu.findItem(R.id.home).apply {
                    setVisible(true)
                }
                context.menu.findItem(R.id.properties_menu).apply {
                    setVisible(false)
                }
                context.menu.findItem(R.id.share).apply {
                    setVisible(false)
                }
                context.refreshLayout.isEnabled = true
                // Selection flags are reset so the new list opens with nothing selected, which
                // matches the hidden per-item actions above.
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false
                if (context.fab.isShown) {
                    context.fab.hide()
                }
                context.menu.setGroupVisible(R.id.group_documents, true)
            }
        }
    }

    /**
     * Only the first flag that is true picks which extensions are checked. With the default
     * includeAllDocuments = true, the other flags never take effect.
     */
    private fun addFileIfMatches(doc: File) {
        // Each branch compares File.extension, the text after the last dot, and the comparison is
        // case-sensitive. For example, "REPORT.PDF" yields "PDF", which does not equal the literal
        // "pdf" in the PDF branch.
        when {
            includeAllDocuments -> {
                // Membership is decided by the contents of FileTypes.officeExtensions.
                if (FileTypes.officeExtensions.contains(doc.extension)) {
                    // A file is skipped when a collected path equals its own path. An
                    // exact duplicate is therefore never added twice. For example, once
                    // "/sdcard/a.doc" is collected, "/sdcard/a.docx" is still added.
                    if (FileTypes.docPath.isNotEmpty()) {
                        // Every collected path is compared against the candidate, so each check
                        // costs time proportional to the size of docPath. The path is added only
                        // when the count stays at zero.
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            // Source and plain-text extensions are matched by exact string comparison, so
            // "Main.kt" matches and "Main.KT" does not.
            includeText -> {
                if (doc.extension == "txt" || doc.extension == "ini" || doc.extension == "kt" || doc.extension == "java" ||
                    doc.extension == "swift" || doc.extension == "js" || doc.extension == "cpp" || doc.extension == "cs" ||
                    doc.extension == "json" || doc.extension == "java"
                ) {
                    // The duplicate rule here is the same as in the first branch: the path is
                    // added only when no collected entry equals it exactly.
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            includeWeb -> {
                // Both the "htm" and the "html" spellings are accepted.
                if (doc.extension == "htm" || doc.extension == "html") {
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            includeXml -> {
                if (doc.extension == "xml") {
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            includeWord -> {
                // Only these three lowercase Word extensions match.
                if (doc.extension == "doc" || doc.extension == "docx" || doc.extension == "docm") {
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            includeSpreadsheets -> {
                // Membership is decided by the contents of FileTypes.excelExtensions.
                if (FileTypes.excelExtensions.contains(doc.extension)) {
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            includePdf -> {
                if (doc.extension == "pdf") {
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
            includePresentations -> {
                // Only "pptx" and "ppt" match; other presentation formats are not checked here.
                if (doc.extension == "pptx" || doc.extension == "ppt") {
                    if (FileTypes.docPath.isNotEmpty()) {
                        var contains = 0
                        FileTypes.docPath.forEach { path ->
                            if (doc.absolutePath == path) contains++
                        }
                        if (contains == 0) {
                            FileTypes.docPath.add(
                                doc.absolutePath
                            )
                        }
                    } else FileTypes.docPath.add(
                        doc.absolutePath
                    )
                }
            }
        }
    }

    /**
     * Recursive depth-first walk that starts at the external storage root when called without an
     * argument. Entries are handled in listFiles order: files are offered to addFileIfMatches, and
     * each subfolder is descended into at once, before the next entry is handled.
     */
    private suspend fun getDocuments(
        file: File = File(Environment.getExternalStorageDirectory().absolutePath)
    ) {
        var lastFolder = file
        try {
            // listFiles returns null for unreadable paths and non-directories. The == true test
            // treats that case the same as an empty folder and skips it.
            if (file.listFiles()?.isNotEmpty() == true) {
                for (doc in file.listFiles()!!) {
                    if (doc.isFile) {
                        // A file is skipped when its own folder contains a .nomedia file.
                        // Subfolders of that folder are still walked, and their files are checked
                        // against their own folders.
                        if (!File(
                                "${file}/.nomedia"
                            ).exists()
                        )
                            addFileIfMatches(doc)
                    } else if (doc.name != "Android" && doc.name != ".thumbnails") {
                        // Recorded before recursing, so the recovery in the catch block resumes
                        // from the most recently entered subfolder at this level. Folders named
                        // exactly Android or .thumbnails are never entered, at any depth.
                        lastFolder = doc
                        getDocuments(doc)
                    }
                }
            }
            // The SD card walk runs once, at the end of the top-level call.
            if (file == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard()) {
                getDocumentsFromMicroSD()
            }
        } catch (e: StackOverflowError) {
            // Deep folder trees can overflow the stack: wait, then resume from the last visited folder
            delay(3000)
            getDocuments(lastFolder)
        }
    }

    /**
     * This walk is the same as getDocuments but has no further SD card step. Without an argument
     * it starts from whatever AppState.currentPath holds when the top-level storage walk reaches
     * its end.
     */
    private suspend fun getDocumentsFromMicroSD(file: File = File(AppState.currentPath)) {
        var lastFolder = file
        try {
            if (file.listFiles()?.isNotEmpty() == true) {
                for (doc in file.listFiles()!!) {
                    if (doc.isFile) {
                        if (!File(
                                "${file}/.nomedia"
                            ).exists()
                        )
                            addFileIfMatches(doc)
                    } else if (doc.name != "Android" && doc.name != ".thumbnails") {
                        lastFolder = doc
                        getDocumentsFromMicroSD(lastFolder)
                    }
                }
            }
        } catch (e: StackOverflowError) {
            // The recovery matches the main walk: after a 3000 ms pause, the walk restarts from
            // the last subfolder entered at this level.
            delay(3000)
            getDocumentsFromMicroSD(lastFolder)
        }
    }
}

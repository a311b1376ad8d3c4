/*
 * Drives the main screen's floating action button flows: putting starred entries into paste mode
 * by copy or cut, confirming and running deletes, and unpacking after a free-space check. Each
 * method reaches the screen through MainActivity.instance and the list through fileAdapter or
 * FilesAdapter.instance, and throws where !! meets a null. Copy and cut fill the shared
 * copiedPaths and copiedNames lists, set the activity's pending flags, retitle the toolbar and
 * then swap the menu and button icon. Memory-card work below API 30 either asks for access under a
 * request code (6, 3 or 4) and stops there, or reuses the "microsd" tree URI and proceeds.
 */
package com.zenmevik.explorer.activities.main

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.FileTypes.copiedNames
import com.zenmevik.explorer.FileTypes.copiedPaths
import com.zenmevik.explorer.AppState.currentPath
import com.zenmevik.explorer.AppState.homePath
import com.zenmevik.explorer.FileTypes.pathsQueue
import com.zenmevik.explorer.tasks.DeleteTask
import com.zenmevik.explorer.tasks.UnzipTo
import java.io.File
import java.io.IOException
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every method has a body, so an implementing class gets this behaviour as is; the private helpers
 * are reached only through the public one-line wrappers such as copy, cut, delete,
 * deleteSdFallback and deleteOnMemoryCard.
 */
interface FloatingActionButtonInterface {
    /**
     * Enters paste mode for a copy. Unlike startCut, it turns cutting off and copy mode on, and
     * it never asks for memory-card access.
     */
    private fun startCopy() {
        // The !! throws if no MainActivity instance is set; the menu and button are looked up from
        // it again on each call.
        val activity = MainActivity.instance!!
        val menu = activity.menu
        val fab = activity.findViewById<FloatingActionButton>(R.id.fab)
        // Plain run rather than ?.run means the memory-card item must exist in the menu; it stays
        // visible only while currentPath is not the empty string.
        menu.findItem(R.id.microsd_menu).run {
            isVisible = currentPath!= ""
        }
        // addAll appends, so entries already in copiedPaths and copiedNames stay ahead of the
        // newly starred ones. This throws if FilesAdapter.instance or its starred lists are null.
        copiedPaths.addAll(FilesAdapter.instance?.starredPaths!!)
        copiedNames.addAll(FilesAdapter.instance?.starredNames!!)
        // Exactly one of the cut and copy flags is set, and isPastePending below marks that the
        // button now pastes.
        activity.isCutPending = false
        activity.isCopyPending = true
        AppState.multiSelect = false
        AppState.selectAll = false
        AppState.selectMode = true
        activity.isSelectionMode = false
        // Clearing pendingPaths and cachedPaths and resetting the adapter's select flags and
        // selected position to -1 drops the visible selection; the copied entries survive because
        // they were already appended to copiedPaths.
        activity.fileAdapter?.pendingPaths?.clear()
        activity.fileAdapter?.cachedPaths?.clear()
        activity.fileAdapter?.setSelectMode(false)
        activity.fileAdapter?.setSelectionMode(false)
        activity.fileAdapter?.setSelectingAll(false)
        activity.fileAdapter?.setSelectedPosition(-1)
        activity.isPastePending = true
        // Branches are tested in order and only the first match sets the title, so a homePath
        // equal to the storage root never reaches the currentPath branch; if none matches, the
        // title is left as it was. Example: with three pathHistory entries the title becomes the
        // entry at index 2.
        when {
            homePath == Environment.getExternalStorageDirectory().absolutePath -> {
                // A history of one entry means the list is at the root, so the fixed label is
                // shown. Otherwise the last history entry becomes the title.
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.sdcard)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
            // Matches when the home path is the path the list is showing now, and this branch
            // labels it with the memory-card string.
            homePath == currentPath -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.memory_card)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
            homePath == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.downloads)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
            // The Bluetooth folder is matched by appending "/Bluetooth" to the storage root, so
            // this is an exact string compare with no trailing slash.
            homePath == Environment.getExternalStorageDirectory().absolutePath + "/Bluetooth" -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.bluetooth)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
        }
        // update runs synchronously here, before the menu changes, which are only scheduled below.
        activity.fileAdapter?.update()
        // Launched on the main thread after a delay of at least 50 ms, so the menu and button
        // changes land after this method and update() have returned. Items fetched with plain run
        // (create_folder, show_extension, create_archive, list_view, grid_view, addToFavorites)
        // must exist; those with ?.run are skipped when absent.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            delay(50)
            // Only create_folder and cancel_copy are made visible; every other listed item is
            // hidden while a paste is pending.
            menu.findItem(R.id.create_folder).run {
                isVisible = true
            }
            menu.findItem(R.id.selection)?.run {
                isVisible = false
            }
            menu.findItem(R.id.selectAll)?.run {
                isVisible = false
            }
            menu.findItem(R.id.show_extension).run {
                isVisible = false
            }
            menu.findItem(R.id.rename)?.run {
                isVisible = false
            }
            menu.findItem(R.id.create_archive).run {
                isVisible = false
            }
            menu.findItem(R.id.cancel_select)?.run {
                isVisible = false
            }
            menu.findItem(R.id.hidden)?.run {
                isVisible = false
            }
            menu.findItem(R.id.folders_first)?.run {
                isVisible = false
            }
            menu.findItem(R.id.search)?.run {
                isVisible = false
            }
            menu.findItem(R.id.sort_mode)?.run {
                isVisible = false
            }
            menu.findItem(R.id.cancel_copy)?.run {
                isVisible = true
            }
            menu.findItem(R.id.properties_menu)?.run {
                isVisible = false
            }
            menu.findItem(R.id.list_view).run {
                isVisible = false
            }
            menu.findItem(R.id.grid_view).run {
                isVisible = false
            }
            menu.findItem(R.id.home)?.run {
                isVisible = false
            }
            menu.findItem(R.id.share)?.run {
                isVisible = false
            }
            menu.findItem(R.id.addToFavorites).run {
                isVisible = false
            }
            // Hiding, swapping the drawable and showing again puts the paste icon on the button as
            // it reappears.
            fab.hide()
            fab.setImageResource(R.drawable.ic_content_paste_white_24dp)
            fab.show()
        }
    }
    /**
     * Same as startCopy, except it sets cutting on and copy mode off. It also requests
     * memory-card access below API 30 when AppState.isMemoryCard (memory card) is set.
     */
    private fun startCut() {
        val activity = MainActivity.instance!!
        val menu = activity.menu
        val fab = activity.findViewById<FloatingActionButton>(R.id.fab)
        // Same append rule and null precondition as in startCopy.
        copiedPaths.addAll(FilesAdapter.instance?.starredPaths!!)
        copiedNames.addAll(FilesAdapter.instance?.starredNames!!)
        // Runs after copiedPaths is filled.
        if(AppState.isMemoryCard && Build.VERSION.SDK_INT < 30) requestMicroSdPermission()
        menu.findItem(R.id.microsd_menu).run {
            isVisible = currentPath!= ""
        }
        // The flags are the reverse of startCopy. The memory-card request above may already have
        // started another activity, yet these flags and the menu swap are applied right away
        // without waiting for its result.
        activity.isCutPending = true
        activity.isCopyPending = false
        AppState.multiSelect = false
        AppState.selectAll = false
        AppState.selectMode = true
        activity.isSelectionMode = false
        activity.fileAdapter?.pendingPaths?.clear()
        activity.fileAdapter?.cachedPaths?.clear()
        activity.fileAdapter?.setSelectMode(false)
        activity.fileAdapter?.setSelectionMode(false)
        activity.fileAdapter?.setSelectingAll(false)
        activity.fileAdapter?.setSelectedPosition(-1)
        activity.isPastePending = true
        // Same first-match title rules as in startCopy.
        when {
            homePath == Environment.getExternalStorageDirectory().absolutePath -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.sdcard)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
            homePath == currentPath -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.memory_card)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
            homePath == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.downloads)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
            homePath == Environment.getExternalStorageDirectory().absolutePath + "/Bluetooth" -> {
                if(activity.fileAdapter?.pathHistory?.size!! == 1) activity.toolbar.title = activity.getString(R.string.bluetooth)
                else activity.toolbar.title = activity.fileAdapter?.pathHistory!![activity.fileAdapter?.pathHistory!!.lastIndex]
            }
        }
        activity.fileAdapter?.update()
        // Same delayed menu swap as in startCopy, with the same items shown and hidden and the
        // paste icon set.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            delay(50)
            menu.findItem(R.id.create_folder).run {
                isVisible = true
            }
            menu.findItem(R.id.selection)?.run {
                isVisible = false
            }
            menu.findItem(R.id.selectAll)?.run {
                isVisible = false
            }
            menu.findItem(R.id.show_extension).run {
                isVisible = false
            }
            menu.findItem(R.id.rename)?.run {
                isVisible = false
            }
            menu.findItem(R.id.create_archive).run {
                isVisible = false
            }
            menu.findItem(R.id.cancel_select)?.run {
                isVisible = false
            }
            menu.findItem(R.id.hidden)?.run {
                isVisible = false
            }
            menu.findItem(R.id.folders_first)?.run {
                isVisible = false
            }
            menu.findItem(R.id.search)?.run {
                isVisible = false
            }
            menu.findItem(R.id.sort_mode)?.run {
                isVisible = false
            }
            menu.findItem(R.id.cancel_copy)?.run {
                isVisible = true
            }
            menu.findItem(R.id.properties_menu)?.run {
                isVisible = false
            }
            menu.findItem(R.id.list_view).run {
                isVisible = false
            }
            menu.findItem(R.id.grid_view).run {
                isVisible = false
            }
            menu.findItem(R.id.home)?.run {
                isVisible = false
            }
            menu.findItem(R.id.share)?.run {
                isVisible = false
            }
            menu.findItem(R.id.addToFavorites).run {
                isVisible = false
            }
            fab.hide()
            fab.setImageResource(R.drawable.ic_content_paste_white_24dp)
            fab.show()
        }
    }
    // Asks for write access to the memory card, then queues the selected paths
    private fun requestMicroSdPermission() {
        val activity = MainActivity.instance!!
        // On API 24 to 28 the volume holding currentPath is looked up and its access intent
        // started with request code 6; a null directory asks for the whole volume. The grant
        // arrives later as an activity result, and nothing here waits for it.
        if(Build.VERSION.SDK_INT in 24..28) {
            val volume =
                (activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager).getStorageVolume(
                    File(currentPath)
                )
            activity.startActivityForResult(
                volume?.createAccessIntent(null), 6
            )
        } else {
            // Reached below API 24 or on API 29, since startCut only calls in below API 30. With
            // no stored "microsd" URI the access dialog is shown under code 6 and nothing is
            // granted in this call.
            if(activity.settings.getString("microsd", null) == null) FileActions().showMicroSdAccessDialog(6)
            else {
                val sdCardUriString = activity.settings.getString("microsd", null)
                val sdCardUri = Uri.parse(sdCardUriString)
                val sdCardDocumentFile = DocumentFile.fromTreeUri(activity, sdCardUri!!)
                // Grants read and write on the stored tree URI to the app's own package before
                // taking the persistable permission on it.
                activity.grantUriPermission(
                    activity.packageName,
                    Uri.parse(sdCardUriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // The stored "flags" value is masked down to read and write. Example: read is 1
                // and write is 2, so a stored 3 keeps both; a missing key yields -1, whose bits
                // are all set, and -1 and 3 is also 3.
                activity.contentResolver.takePersistableUriPermission(
                    Uri.parse(sdCardUriString),
                    activity.settings.getInt("flags", -1) and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
                // Keeping the tree DocumentFile on the activity is the only effect of this branch
                // besides the two permission calls.
                activity.documentFile = sdCardDocumentFile
            }
        }
        // Runs after either branch, even when access was only requested. extraPaths gets all of
        // pathHistory appended, then pathsQueue gets all of extraPaths, including what extraPaths
        // held before, so a repeated call adds the same paths again.
        FilesAdapter.instance?.extraPaths?.addAll(FilesAdapter.instance?.pathHistory!!)
        pathsQueue.addAll(FilesAdapter.instance?.extraPaths!!)
    }
    /**
     * copy and cut are the public entry points for the two private paste-mode setups.
     */
    fun copy() = startCopy()
    fun cut() = startCut()
    /**
     * Shows a yes/no prompt. On yes with AppState.isMemoryCard below API 30, it goes through deleteOnMemoryCard(), which
     * ends in a DeleteTask on the memory-card tree. Otherwise it starts a plain DeleteTask.
     */
    private fun showDeleteConfirm() {
        val activity = MainActivity.instance!!
        MaterialAlertDialogBuilder(activity).apply {
            // The count comes from cachedPaths.
            setMessage("${activity.getString(R.string.are_you_sure)} ${activity.fileAdapter?.cachedPaths?.size} ${activity.getString(R.string.items)}")
            // Unlike confirmDelete, the choice here rests on AppState.isMemoryCard and the API
            // level only, never on the selected paths.
            setPositiveButton(activity.getString(R.string.yes)) { _, _ ->
                if(AppState.isMemoryCard && Build.VERSION.SDK_INT < 30) deleteOnMemoryCard()
                else DeleteTask()
            }
            setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
            show()
        }
    }
    fun delete() = showDeleteConfirm()
    /**
     * Asks the same question as showDeleteConfirm but picks the memory-card route by scanning the
     * selected paths. While building the dialog, an IOException shows the delete error toast and a
     * ConcurrentModificationException is dropped without a message.
     */
    fun confirmDelete() {
        val activity = MainActivity.instance!!
        try {
            MaterialAlertDialogBuilder(activity).apply {
                setMessage(
                    "${activity.getString(R.string.are_you_sure)} ${activity.fileAdapter?.cachedPaths?.size} ${activity.getString(R.string.items)}"
                )
                setPositiveButton(activity.getString(R.string.yes)) { _, _ ->
                    var isSdCard = false
                    // The path scan and the DeleteTask construction both run on
                    // Dispatchers.Default, off the main thread.
                    CoroutineScope(Dispatchers.Default).launch {
                        // Any path outside the internal storage means the memory card is involved
                        for(i in activity.fileAdapter?.cachedPaths!!)
                            // A plain string prefix test against the storage root. Example: for
                            // one internal path followed by one card path, the second sets
                            // isSdCard and the loop stops; an empty selection leaves it false and
                            // falls through to DeleteTask().
                            if(!i.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                                isSdCard = true
                                break
                            }
                        if(isSdCard) {
                            try {
                                // A RuntimeException from the access request becomes the delete
                                // error toast; if showing that toast throws as well, the error is
                                // dropped.
                                deleteSdFallback()
                            } catch (e: RuntimeException) {
                                try {
                                    MessageToast(activity, activity.getString(R.string.delete_error))
                                } catch (e: Exception) { }
                            }
                        }
                        else DeleteTask()
                    }
                }
                setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                }
                show()
            }
        } catch (e: IOException) {
            MessageToast(activity, activity.getString(R.string.delete_error))
        } catch (e: ConcurrentModificationException) { }
    }
    /**
     * Delete counterpart of requestMicroSdPermission, using request code 3. With a stored tree URI
     * it starts DeleteTask on that tree at once without storing the tree on the activity; on API
     * 24 to 28 or with no stored URI it only asks for access and deletes nothing here.
     */
    private fun requestMicroSdAccessForDelete() {
        val activity = MainActivity.instance!!
        if(Build.VERSION.SDK_INT in 24..28) {
            val volume =
                (activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager).getStorageVolume(
                    File(currentPath)
                )
            activity.startActivityForResult(
                volume?.createAccessIntent(null), 3
            )
        } else {
            if(activity.settings.getString("microsd", null) == null) FileActions().showMicroSdAccessDialog(
                3
            )
            else {
                val sdCardUriString = activity.settings.getString("microsd", null)
                val sdCardUri = Uri.parse(sdCardUriString)
                val sdCardDocumentFile = DocumentFile.fromTreeUri(activity, sdCardUri!!)
                activity.grantUriPermission(
                    activity.packageName,
                    Uri.parse(sdCardUriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // Same read and write mask on the stored "flags" value as in
                // requestMicroSdPermission.
                activity.contentResolver.takePersistableUriPermission(
                    Uri.parse(sdCardUriString),
                    activity.settings.getInt("flags", -1) and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
                DeleteTask(sdCardDocumentFile)
            }
        }
    }
    /**
     * Like requestMicroSdAccessForDelete: the API 24 to 28 access intent or the stored tree URI.
     */
    private fun requestMicroSdDeleteAccess() {
        val activity = MainActivity.instance!!
        if(Build.VERSION.SDK_INT in 24..28) {
            val volume =
                (activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager).getStorageVolume(
                    File(currentPath)
                )
            activity.startActivityForResult(
                volume?.createAccessIntent(null), 3
            )
        } else {
            if(activity.settings.getString("microsd", null) == null) FileActions().showMicroSdAccessDialog(
                3
            )
            else {
                val sdCardUriString = activity.settings.getString("microsd", null)
                val sdCardUri = Uri.parse(sdCardUriString)
                val sdCardDocumentFile = DocumentFile.fromTreeUri(activity, sdCardUri!!)
                activity.grantUriPermission(
                    activity.packageName,
                    Uri.parse(sdCardUriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // Same read and write mask as above; a missing "flags" key still yields read and
                // write.
                activity.contentResolver.takePersistableUriPermission(
                    Uri.parse(sdCardUriString),
                    activity.settings.getInt("flags", -1) and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
                // Unlike requestMicroSdAccessForDelete, the tree is also kept on the activity
                // before the delete starts.
                activity.documentFile = sdCardDocumentFile
                DeleteTask(sdCardDocumentFile)
            }
        }
    }
    /**
     * confirmDelete calls deleteSdFallback when a path lies outside internal storage, while
     * showDeleteConfirm calls deleteOnMemoryCard; the two differ only in whether
     * activity.documentFile is set.
     */
    fun deleteSdFallback() = requestMicroSdDeleteAccess()
    fun deleteOnMemoryCard() = requestMicroSdAccessForDelete()
    /**
     * Offers the three actions on the current selection in one dialog: copy on the positive
     * button, cut on the negative and delete on the neutral. The count passed into
     * R.string.selected is cachedPaths.size as text, or null when there is no adapter.
     */
    fun showActionMenu() {
        val activity = MainActivity.instance!!
        MaterialAlertDialogBuilder(activity)
            .setMessage(activity.getString(R.string.selected, activity.fileAdapter?.cachedPaths?.size?.toString()))
            .setPositiveButton(activity.getString(R.string.copy_string)) { _, _ ->
                copy()
            }
            .setNegativeButton(activity.getString(R.string.cut)) { _, _ ->
                cut()
            }
            .setNeutralButton(activity.getString(R.string.delete)) { _, _ ->
                delete()
            }
            .show()
    }
    /**
     * Checks free space before unpacking. With AppState.isMemoryCard below API 30, access is requested first
     * through unzipWithPermission.
     */
    fun unzip() {
        val activity = MainActivity.instance!!
        val progress = MyProgressDialog()
        if(AppState.isMemoryCard && Build.VERSION.SDK_INT < 30)
            unzipWithPermission()
        else CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                progress.show(activity, activity.getString(R.string.check_free_space))
            }
            // Equal counts as enough. Example: with requiredFreeSpace at 100 MB, exactly 100 MB
            // free starts UnzipTo().unzip(), while 99 MB shows the not-enough-storage dialog.
            if(Environment.getExternalStorageDirectory().freeSpace >= FileActions.requiredFreeSpace)
                withContext(Dispatchers.Main) {
                    progress.dismissDialog()
                    UnzipTo()
                        .unzip()
                }
            else {
                withContext(Dispatchers.Main) {
                    progress.dismissDialog()
                    MaterialAlertDialogBuilder(activity).apply {
                        // Only the dark and white themes get an error icon; any other theme shows
                        // the dialog without one.
                        when(activity.themeId) {
                            R.style.DarkTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_white_24dp))
                            R.style.WhiteTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_black_24dp))
                        }
                        setTitle(activity.getString(R.string.error))
                        setMessage(activity.getString(R.string.not_enough_storage))
                        setPositiveButton(activity.getString(android.R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        show()
                    }
                }
            }
        }
    }
    /**
     * Without a memory card, this only shows the unpacking error. Otherwise, on API 24 to 28, it
     * sends the access intent with code 4 and unpacks after that result.
     */
    private fun unzipWithPermission() {
        val activity = MainActivity.instance!!
        // The trailing else belongs to this hasSdCard check, not to the API level check below it.
        if(MainActivity.hasSdCard())
            if(Build.VERSION.SDK_INT in 24..28) {
                val volume =
                    (activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager).getStorageVolume(
                        File(currentPath)
                    )
                // The card volume's access intent goes out with request code 4, and nothing is
                // unpacked during this call.
                activity.startActivityForResult(volume?.createAccessIntent(null), 4)
            } else {
                // Outside API 24 to 28, with no stored URI, the user is asked for access under code 4.
                if(activity.settings.getString("microsd", null) == null) FileActions().showMicroSdAccessDialog(4)
                else {
                    val sdCardUriString = activity.settings.getString("microsd", null)
                    val sdCardUri = Uri.parse(sdCardUriString)
                    val sdCardDocumentFile = DocumentFile.fromTreeUri(activity, sdCardUri!!)
                    activity.grantUriPermission(
                        activity.packageName,
                        Uri.parse(sdCardUriString),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    activity.contentResolver.takePersistableUriPermission(
                        Uri.parse(sdCardUriString),
                        activity.settings.getInt("flags", -1) and
                                (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    )
                    // Declared nullable outside the coroutine and assigned on the main thread
                    // inside it, before the space check that later dismisses it.
                    var progress: ProgressDialog? = null
                    CoroutineScope(Dispatchers.Default).launch {
                        withContext(Dispatchers.Main) {
                            progress = ProgressDialog(activity)
                            progress?.run {
                                setMessage(activity.getString(R.string.check_free_space))
                                setCancelable(false)
                                show()
                            }
                        }
                        // The same rule as in unzip: unpacking needs free space at least
                        // FileActions.requiredFreeSpace.
                        if(Environment.getExternalStorageDirectory().freeSpace >= FileActions.requiredFreeSpace)
                            withContext(Dispatchers.Main) {
                                progress?.dismiss()
                                // Unlike unzip, UnzipTo is given the card's tree DocumentFile.
                                UnzipTo(sdCardDocumentFile).unzip()
                            }
                        else {
                            withContext(Dispatchers.Main) {
                                progress?.dismiss()
                                MaterialAlertDialogBuilder(activity).apply {
                                    when(activity.themeId) {
                                        R.style.DarkTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_white_24dp))
                                        R.style.WhiteTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_black_24dp))
                                    }
                                    setTitle(activity.getString(R.string.error))
                                    setMessage(activity.getString(R.string.not_enough_storage))
                                    setPositiveButton(activity.getString(android.R.string.ok)) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    show()
                                }
                            }
                        }
                    }
                }
            }
        else MessageToast(activity, activity.getString(R.string.error_unpacking))
    }
}

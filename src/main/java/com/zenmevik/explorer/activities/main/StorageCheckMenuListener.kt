/*
 * Checks free external storage before opening the archive dialog. The click handler starts a
 * coroutine on Dispatchers.Default and returns at once. That coroutine shows a progress dialog on
 * the main thread and reads the free space off it. It then returns to the main thread, dismisses
 * the progress and either opens the zip dialog for the adapter's cached paths or shows an error
 * dialog.
 */
package com.zenmevik.explorer.activities.main

import android.os.Environment
import android.view.MenuItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.ArchiveChecker
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.adapters.files.FilesAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageCheckMenuListener(private val activity: MainActivity) :
    MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem?) = run {
        // A new progress dialog for each click; both branches dismiss it before showing their own
        // dialog.
        val progress = MyProgressDialog()

        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                progress.show(activity, activity.getString(R.string.check_free_space))
            }

            // Free bytes on the external storage root, read on the background dispatcher rather
            // than the main thread.
            val freeSpace =
                Environment.getExternalStorageDirectory().freeSpace

            // A value equal to the threshold counts as enough: if requiredFreeSpace were 100 and
            // exactly 100 bytes were free, the zip dialog would open.
            if(freeSpace >= FileActions.requiredFreeSpace)  {
                withContext(Dispatchers.Main) {
                    progress.dismissDialog()
                    ArchiveChecker().showZipDialog(FilesAdapter.instance?.cachedPaths!!)
                }
            } else {
                withContext(Dispatchers.Main) {
                    progress.dismissDialog()

                    val errorDialog = MaterialAlertDialogBuilder(activity).apply {
                        // Picks an error icon that matches the activity theme; any other theme id
                        // leaves the dialog without an icon.
                        when (activity.themeId) {
                            R.style.DarkTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_white_24dp))
                            R.style.WhiteTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_black_24dp))
                        }
                    }

                    with(errorDialog) {
                        setTitle(activity.getString(R.string.error))
                        setMessage(activity.getString(R.string.not_enough_storage))
                        setPositiveButton(activity.getString(android.R.string.ok), ErrorDialogDismissListener)
                        show()
                    }
                }
            }
        }
        // Returned right away, before the coroutine finishes, so the menu treats the click as
        // handled.
        true
    }
}

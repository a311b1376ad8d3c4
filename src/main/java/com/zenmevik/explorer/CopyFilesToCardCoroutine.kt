/*
 * Checks that the external storage has room before starting a copy into the memory-card tree given
 * as host. run first shows a progress dialog on Main, then reads the free space on the caller's
 * dispatcher. Either way it dismisses the dialog on Main before continuing, either with
 * CopyFilesTask(host).copy() or with an error dialog.
 */
package com.zenmevik.explorer

import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.tasks.CopyFilesTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same flow as CopyFilesCoroutine, except host is passed into CopyFilesTask.
 */
class CopyFilesToCardCoroutine(private val progressDialog: MyProgressDialog,
                               private val activity: MainActivity,
                               private val host: DocumentFile) {

    /**
     * Suspends until the chosen branch has finished on Main. The copy call and the error dialog
     * are never both reached in one run.
     */
    suspend fun run() {

        // run may be called off the main thread, so the dialog work is switched to Main.
        withContext(Dispatchers.Main) {
            progressDialog.show(activity, activity.getString(R.string.check_free_space))
        }

        // freeSpace is read on the caller's dispatcher, not Main.
        val storage = Environment.getExternalStorageDirectory()

        // Copy only when external storage has enough free space, otherwise show an error dialog
        if (storage.freeSpace >= FileActions.requiredFreeSpace) withContext(Dispatchers.Main) {
            // This branch runs when freeSpace is at least FileActions.requiredFreeSpace, which is
            // 104857600 bytes. Exactly that many free bytes still passes, while 80 MiB free takes
            // the error branch.
            progressDialog.dismissDialog()
            CopyFilesTask(host).copy()
        }
        else withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            MaterialAlertDialogBuilder(activity).apply {
                // The when has no else, so for any other theme id no setIcon call is made.
                when(activity.themeId) {
                    R.style.DarkTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_white_24dp))
                    R.style.WhiteTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_black_24dp))
                }
                setTitle(activity.getString(R.string.error))
                setMessage(activity.getString(R.string.not_enough_storage))
                setPositiveButton(activity.getString(android.R.string.ok), DismissDialogListenerOther)
            }.show()
        }
    }
}

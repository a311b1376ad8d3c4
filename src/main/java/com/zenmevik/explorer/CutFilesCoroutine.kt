/*
 * Checks free space before a cut-and-paste move, with all dialog work on the main thread. It shows
 * a progress dialog and compares external storage's free bytes with FileActions.requiredFreeSpace.
 * It then dismisses the dialog and either starts CutFilesTask or shows a "not enough storage"
 * alert.
 */
package com.zenmevik.explorer

import android.os.Environment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.tasks.CutFilesTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checks the free space first and only moves the cut files when enough is left
internal suspend fun cutFilesCoroutine(progressDialog : MyProgressDialog, activity : MainActivity) {
    withContext(Dispatchers.Main) {
        progressDialog.show(activity, activity.getString(R.string.check_free_space))
    }
    // The freeSpace query runs on whatever dispatcher the caller is using, not on Main.
    val externalDir = Environment.getExternalStorageDirectory()
    // Free bytes equal to FileActions.requiredFreeSpace still count as enough.
    if(externalDir.freeSpace >= FileActions.requiredFreeSpace) {
        withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            // This takes documentFile from MainActivity.instance rather than from the activity
            // parameter, so it is null when that instance is null.
            CutFilesTask(MainActivity.instance?.documentFile).cut()
        }
    }
    else {
        withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            val alertDialog = MaterialAlertDialogBuilder(activity).apply {
                // Themes other than these two get an alert with no icon.
                when(activity.themeId) {
                    R.style.DarkTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_white_24dp))
                    R.style.WhiteTheme -> setIcon(activity.getDrawable(R.drawable.ic_error_black_24dp))
                }
                setTitle(activity.getString(R.string.error))
                setMessage(activity.getString(R.string.not_enough_storage))
                setPositiveButton(activity.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
            }
            alertDialog.show()
        }
    }
}

/*
 * Handles a dialog button press by unpacking the zip archive at zipPath. When
 * ArchiveChecker.hasEnoughSpace accepts the file, an encrypted archive goes to the checker's
 * password prompt and any other archive is handed to a new Unzipper. Otherwise an error dialog
 * with a single OK button is shown.
 */
package com.zenmevik.explorer.adapters.files

import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.ArchiveChecker
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.tasks.Unzipper
import net.lingala.zip4j.ZipFile
import java.io.File

class ArchiveUnpackClickListener(
    private val builder: MaterialAlertDialogBuilder,
    holder: FileItemHolder,
    private val zipPath: String): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val checker = ArchiveChecker()

        if(checker.hasEnoughSpace(File(zipPath))) {
            try {
                // A zip4j ZipFile is opened here only to read isEncrypted, and any exception from
                // it or from the unpack step reaches the catch below.
                if (ZipFile(
                        zipPath
                    ).isEncrypted)
                    checker.showPasswordPromptDialog(zipPath)
                else Unzipper(zipPath)
            } catch (e: Exception) {
                // A damaged or unsupported archive becomes a toast.
                MessageToast(
                    builder.context,
                    builder.context.getString(R.string.error_unpacking_archive)
                )
            }
        } else {
            // This local builder uses MainActivity.instance, which must be non-null, and shadows
            // the constructor's builder that the toast uses.
            val builder = MaterialAlertDialogBuilder(MainActivity.instance!!)

            // Only WhiteTheme or DarkTheme set an icon, so any other theme shows the dialog
            // without one.
            if (MainActivity.currentActivity()?.themeId == R.style.WhiteTheme)
                builder.setIcon(
                    MainActivity.currentActivity()?.getDrawable(
                        R.drawable.ic_error_black_24dp))
            else if (MainActivity.currentActivity()?.themeId == R.style.DarkTheme)
                builder.setIcon(
                    MainActivity.currentActivity()?.getDrawable(
                        R.drawable.ic_error_white_24dp))

            // currentActivity() must be non-null for these strings, and OK closes the dialog
            // through DismissDialogListener.
            builder.setTitle(
                MainActivity.currentActivity()!!.getString(R.string.error))
                .setMessage(
                    MainActivity.currentActivity()!!.getString(R.string.not_enough_storage)
                )
                .setPositiveButton(
                    MainActivity.currentActivity()!!.getString(android.R.string.ok),
                    DismissDialogListener
                )
                .show()
        }
    }
}

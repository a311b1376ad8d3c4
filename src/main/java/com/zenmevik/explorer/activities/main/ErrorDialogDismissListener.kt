/*
 * Singleton listener that closes the dialog on any button; StorageCheckMenuListener attaches it to
 * its error dialog's OK button.
 */
package com.zenmevik.explorer.activities.main

import android.content.DialogInterface

object ErrorDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/*
 * A singleton listener that dismisses the dialog on any button or option click.
 */
package com.zenmevik.explorer

import android.content.DialogInterface

internal object DismissOptionListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

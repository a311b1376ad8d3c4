/*
 * Shared click listener that only closes whichever dialog its button belongs to.
 */
package com.zenmevik.explorer

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

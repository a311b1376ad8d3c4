/*
 * A shared, stateless click listener that only dismisses the dialog it belongs to.
 */
package com.zenmevik.explorer.adapters.files

import android.content.DialogInterface

object DismissDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

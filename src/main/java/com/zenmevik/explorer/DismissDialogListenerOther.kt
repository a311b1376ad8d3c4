/*
 * Stateless click listener object that dismisses the dialog whose button was pressed.
 */
package com.zenmevik.explorer

import android.content.DialogInterface

object DismissDialogListenerOther : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

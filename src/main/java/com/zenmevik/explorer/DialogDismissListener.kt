/*
 * Closes whichever dialog it is attached to, no matter which button was pressed; it holds no
 * state, so one shared instance can serve any number of dialogs.
 */
package com.zenmevik.explorer

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener

object DialogDismissListener : OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

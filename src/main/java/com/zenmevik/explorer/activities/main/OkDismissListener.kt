/*
 * Singleton dialog button listener that dismisses the dialog whichever button was pressed.
 */
package com.zenmevik.explorer.activities.main

import android.content.DialogInterface

object OkDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) =
        dialog?.dismiss()!!
}

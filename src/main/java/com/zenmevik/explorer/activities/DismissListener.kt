/*
 * Shared dialog button listener that dismisses the clicked dialog whatever button was pressed.
 */
package com.zenmevik.explorer.activities

import android.content.DialogInterface

internal object DismissListener : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/*
 * Shared dialog button handler that only closes the dialog it was clicked in.
 */
package com.zenmevik.explorer

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        dialog.dismiss()
    }
}

/*
 * Shared button listener that simply dismisses the dialog it is attached to.
 */
package com.zenmevik.explorer.activities

import android.content.DialogInterface

internal object NoDismissListener : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int) {dialog.dismiss()}
}

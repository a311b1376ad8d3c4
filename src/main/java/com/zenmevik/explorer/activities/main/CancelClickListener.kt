/*
 * Singleton dialog button listener that dismisses whichever dialog reported the click.
 */
package com.zenmevik.explorer.activities.main

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) =
        dialog?.dismiss()!!
}

/*
 * Singleton dialog button listener that dismisses the clicked dialog, ignoring which button fired.
 */
package com.zenmevik.explorer.activities.main

import android.content.DialogInterface

object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/*
 * Shared dialog button listener that does nothing but dismiss the dialog it was clicked in.
 */
package com.zenmevik.explorer.feedback

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

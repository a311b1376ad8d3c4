/*
 * Second dialog button listener that likewise dismisses the dialog, ignoring which button.
 */
package com.zenmevik.explorer.activities

import android.content.DialogInterface

internal object DismissListenerAlt : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

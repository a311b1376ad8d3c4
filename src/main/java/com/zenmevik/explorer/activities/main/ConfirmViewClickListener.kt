/*
 * Dialog button listener that, on any button press, asks a new FileActions to create a folder from
 * the view it was built with.
 */
package com.zenmevik.explorer.activities.main

import android.content.DialogInterface
import android.view.View
import com.zenmevik.explorer.FileActions

class ConfirmViewClickListener(private val view: View) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        FileActions().createFolder(view)
    }
}

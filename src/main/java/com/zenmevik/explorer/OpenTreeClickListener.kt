/*
 * A dialog button listener that asks the system folder picker for a directory tree and then
 * dismisses the dialog. When owner is the current MainActivity.instance, the request goes through
 * mainActivity, otherwise through owner. Either way, the result carrying requestCode returns to
 * that activity's onActivityResult.
 */
package com.zenmevik.explorer

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zenmevik.explorer.activities.main.MainActivity

internal class OpenTreeClickListener(private val owner: AppCompatActivity, private val mainActivity: MainActivity, private val requestCode: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // This throws if MainActivity.instance is null.
        if(owner == MainActivity.instance!!)
        {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            mainActivity.startActivityForResult(intent, requestCode)
        }
        else
        {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            owner.startActivityForResult(intent, requestCode)
        }
        dialog.dismiss()
    }
}

package com.zenmevik.explorer.activities.main

import android.content.DialogInterface
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.Variables
import com.zenmevik.explorer.tasks.CutFilesTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

	/**
	 * Shows a progress dialog, then either starts the cut or shows an error. Dialog work switches
	 * to the main thread, while the free-space query runs on the caller's dispatcher.
	 */
	private suspend fun checkFreeSpace(dialog: MyProgressDialog) {

		            
		withContext(Dispatchers.Main) {
		                
		dialog.showDialog(this@MainActivity, getString(R.string.check_free_space))
            
		}
		                
		// Free space exactly equal to the minimum still counts as enough.
		if(Environment.getExternalStorageDirectory().freeSpace >= Variables.minFreeSpace()) {
		                
		withContext(Dispatchers.Main) {
		                
		dialog.dismissDialog()
            
		// The cut is started from the main-thread context, after the progress dialog has been
		// dismissed.
		CutFilesTask(getDocumentFile()).cut()
		                
            }
		               
		} else {
		                
		withContext(Dispatchers.Main) {
		                
		dialog.dismissDialog()
           
		val builder = MaterialAlertDialogBuilder
			(this@MainActivity)

		val theme = getAppTheme()
		                
		// Any other theme leaves the error dialog without an icon.
		if(theme == R.style.DarkTheme)
			builder.setIcon(getDrawable(R.drawable.ic_error_white_24dp))
                
		else if(theme == R.style.WhiteTheme)
			builder.setIcon(getDrawable(R.drawable.ic_error_black_24dp))
		                
		builder.setTitle(getString((R.string.error)))
			.setMessage(getString(R.string.not_enough_storage))
			.setPositiveButton(getString(android.R.string.ok),
                        
			DialogDismissListenerOne)
			.show()
            
		}
        
		}
    
	}

	private object DialogDismissListenerOne : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface?, which: Int) {

			// Throws a NullPointerException if called with a null dialog.
			dialog!!.dismiss()

		}

	}

	private object DialogDismissListenerTwo : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface?, which: Int) {

			dialog!!.dismiss()

		}

	}

	private object DialogDismissListenerThree : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface?, which: Int) {

			dialog!!.dismiss()

		}

	}

}

package com.zenmevik.explorer

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps a single ProgressDialog whose style follows the dark-mode preference. Only the latest
 * dialog created by show() is tracked.
 */
class MyProgressDialog {
    private var dialog: ProgressDialog? = null
    private var preferences: SharedPreferences? = null

    // Retries when the dialog can't be dismissed yet (e.g. its window is not attached)
    fun dismissDialog() {
        try {
            // Does nothing when show() was never called or the dialog is already closed.
            if(dialog != null && dialog!!.isShowing) dialog!!.dismiss()
            // show() puts the dialog up from a coroutine; dropping it here keeps a show that is still
            // on its way from putting it up after this dismiss.
            dialog = null
        }catch (_: IllegalArgumentException) {
            dismissDialog()
        }catch (_: StackOverflowError) {
            Thread.sleep(3000)
            dismissDialog()
        }
    }

    /**
     * Runs on the main thread later. Before show() it does nothing because dialog is null.
     */
    fun updateMessage(message: String) {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                dialog?.setMessage(message)
            }
        }
    }

    @Suppress("DEPRECATION")
    fun show(context: Context, message: String) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing "is_dark_mode" key reads as false, so the light style is the default.
        dialog = if(preferences?.getBoolean("is_dark_mode", false) == false) ProgressDialog(context, R.style.DialogWhite)
        else ProgressDialog(context, R.style.DialogDark)
        // The dialog is built on the caller's thread, but it is configured and shown on the main
        // thread after this call returns.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
                dialog?.apply {
                    this.setMessage(message)
                    // Back and outside taps cannot close it; only dismissDialog() does.
                    setCancelable(false)
                    show()
                }
            }
        }
    }
}

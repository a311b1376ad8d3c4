/*
 * Constructing an instance immediately shows the message as a long-duration toast.
 */
package com.zenmevik.explorer

import android.content.Context
import android.widget.Toast

class MessageToast (private val context: Context, private val message: String) {

    init {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

}

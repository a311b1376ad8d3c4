package com.zenmevik.explorer

import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.delay

class CreateFileCoroutine(private val activity: MainActivity) {

    suspend fun run() {

        // Suspends 50 ms before the refresh.
        delay(50)

        // Refresh the adapter with the last path of its path list
        activity.fileAdapter?.update(File(activity.fileAdapter?.pathList!![activity.fileAdapter?.pathList!!.lastIndex]))
    }
}

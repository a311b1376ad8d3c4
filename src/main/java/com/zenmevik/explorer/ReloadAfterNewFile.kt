/*
 * Refreshes the shown folder after a file is created by reloading the adapter's newest pathList
 * entry once a 50 ms pause has passed.
 */
package com.zenmevik.explorer

import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.delay

// Reloads the adapter with the last path in its history after a short delay
suspend fun reloadAfterNewFile(activity: MainActivity){
    // update receives the folder last added to pathList.
    delay(50)
    // Needs a non-null fileAdapter and a non-empty pathList, or the !! and index throw.
    activity.fileAdapter?.update(File(activity.fileAdapter?.pathList!![activity.fileAdapter?.pathList?.lastIndex!!]))
}

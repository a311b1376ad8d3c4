/*
 * Called by createFolder on a Main coroutine after a successful mkdir, so the new folder shows up
 * in the listing.
 */
package com.zenmevik.explorer

import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.delay

/**
 * Reloads the last pathList entry. Throws without fileAdapter or with an empty pathList.
 */
suspend fun reloadAfterNewFolder(activity: MainActivity)
{
    delay(50L)
    activity.fileAdapter?.update(File(activity.fileAdapter?.pathList!![activity.fileAdapter?.pathList?.lastIndex!!]))
}

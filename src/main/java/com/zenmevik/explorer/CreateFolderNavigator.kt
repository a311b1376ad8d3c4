package com.zenmevik.explorer

import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.delay

/**
 * Reloads the last pathList entry. Throws without recAdapter or with an empty pathList.
 */
suspend fun createFolderNavigator(activity: MainActivity)
{
    delay(50L)
    activity.recAdapter?.update(File(activity.recAdapter?.pathList!![activity.recAdapter?.pathList?.lastIndex!!]))
}

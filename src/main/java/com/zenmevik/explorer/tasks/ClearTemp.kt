/*
 * Deletes everything inside the app's .temp folder on external storage, in an IO coroutine started
 * from the constructor; files holds the entries that were listed.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClearTemp
{
    private val activity = MainActivity.instance
    val tempPath = "${Environment.getExternalStorageDirectory()}/Android/data/${activity?.packageName}/.temp"
    var files: Array<File>? = null

    init
    {
        (CoroutineScope(Dispatchers.IO)).launch()
        {
            // If the folder is missing, files stays null and nothing is deleted.
            if(File(tempPath).exists()) files = File(tempPath).listFiles()!!

            files?.run()
            {
                if(isNotEmpty()) for(f in this)
                {
                    // deleteRecursively also removes subfolders along with their contents.
                    if(f.exists()) f.deleteRecursively()
                }
            }
        }
    }
}

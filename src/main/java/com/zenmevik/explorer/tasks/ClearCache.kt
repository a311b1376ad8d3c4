/*
 * Clears the image loader's disk cache as soon as an instance is created, with the work in a new
 * IO coroutine. When a Preference is passed, it first shows a wait dialog on the main thread.
 * After the clear it replaces that preference's summary with the size of the cache folder that is
 * left. Nothing runs if MainActivity.instance is null.
 */
package com.zenmevik.explorer.tasks

import androidx.preference.Preference
import com.bumptech.glide.Glide
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClearCache(preference: Preference?=null)
{
    var preference = preference
        private set
    val activity = MainActivity.instance
    private val helper = MyProgressDialog()

    init
    {
        activity?.run()
        {
            (CoroutineScope(Dispatchers.IO))
                .launch()
                {
                    withContext(Dispatchers.Main)
                        {
                            preference?.run()
                            {
                                helper.show(activity, getString(R.string.please_wait))
                            }
                        }
                    // Glide's disk cache clear has to run off the main thread, so it sits between
                    // the two Main blocks on the IO dispatcher.
                    Glide.get(activity).clearDiskCache()
                    withContext(Dispatchers.Main)
                        {
                            helper.dismissDialog()
                            preference?.run()
                            {
                                val fileActions = FileActions()
                                // The size is measured only after the clear, from
                                // image_manager_disk_cache under the app's cache dir, and
                                // formatted by FileActions into the cache_size string.
                                summary =
                                    MainActivity.instance!!.getString(R.string.cache_size, fileActions.formatSize(
                                        fileActions.folderSize(File("${MainActivity.instance?.applicationContext?.cacheDir!!}/image_manager_disk_cache"))
                                    )
                                    )
                            }
                        }
                }
        }
    }
}

/*
 * Opens an archive by unpacking it into a hidden folder under the app's Android/data directory,
 * then shows that folder in the main activity's file list as the new home directory. The
 * constructor does all the work. The init block shows a progress dialog and extracts on a
 * background coroutine. It then switches to the main thread to close the dialog and either show an
 * error toast or swap in a new FilesAdapter. That adapter carries over the previous navigation
 * history, and most menu items are shown only when the listing has entries.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import archive.zip.utils.extract.extractArchive
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creating an instance starts the extraction at once, so the caller only needs the constructor.
 */
class OpenArchive(var zipFile: String, var password: String = "") {
    private val progressDialog = MyProgressDialog()
    /**
     * Grows one segment at a time inside the coroutine and holds the final extraction folder only
     * after the archive name is appended.
     */
    var extractDir = "${Environment.getExternalStorageDirectory()}/Android"
    /**
     * Throws at construction if MainActivity.instance is null.
     */
    val activity = MainActivity.instance!!
    val packageName = activity.packageName!!

    init {
        val text = activity.getString(R.string.archive_opening)
        progressDialog.show(activity, text)
        // Runs off the main thread so that extraction does not block the UI, and every UI change
        // below is wrapped in withContext(Dispatchers.Main).
        CoroutineScope(Dispatchers.Default).launch {
            // Archive is extracted into Android/data/<package>/.temp/<archive name>
            if(!File(extractDir).exists())
                // mkdir creates a single level, so each segment is checked and created in turn.
                File(extractDir).mkdir()
            extractDir += "/data"
            if(!File(extractDir).exists())
                File(extractDir).mkdir()
            extractDir += "/$packageName"
            if(!File(extractDir).exists())
                File(extractDir).mkdir()
            extractDir += "/.temp"
            if(!File(extractDir).exists())
                File(extractDir).mkdir()
            // Example: "/sdcard/Download/photos.zip" gives
            // ".../Android/data/<package>/.temp/photos".
            extractDir += "/${File(zipFile).nameWithoutExtension}"

            // An unreadable archive or a wrong password ends here with the unpacking error.
            if(!extractArchive(zipFile, extractDir, password)) {
                withContext(Dispatchers.Main) {
                    progressDialog.dismissDialog()
                    MessageToast(activity, activity.getString(R.string.error_unpacking_archive))
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                progressDialog.dismissDialog()
                AppState.isDualPane = true
                AppState.isFavoritesView = false
                AppState.homePath = extractDir
                MainActivity.rootTitle = File(zipFile).name
                activity.toolbar.title = MainActivity.rootTitle
                if (activity.fab.isShown)
                    activity.fab.hide()
                // The folders left behind stay below the archive, so back leads out of it
                val parent = activity.recAdapter
                activity.recAdapter = FilesAdapter(activity.loadDirectory(extractDir))
                // Example: [/sdcard, /sdcard/Download] becomes [/sdcard, /sdcard/Download,
                // extractDir], and pathHistory gains the archive's file name, so the two lists
                // grow in step.
                activity.recAdapter.pathList.addAll(parent.pathList + extractDir)
                activity.recAdapter.pathHistory.addAll(parent.pathHistory + MainActivity.rootTitle)
                activity.recAdapter.setHasStableIds(true)
                activity.recView.adapter = activity.recAdapter
                // Suspends the coroutine for 50 ms before the menu is touched.
                delay(50)
                // Only the toggle for the layout not currently in use is shown, and only if the
                // listing has entries.
                if(activity.settings.getBoolean("is_list_view", false))
                    activity.menu.findItem(R.id.grid_view).isVisible =
                        activity.recAdapter.filesList.size > 0
                else
                    activity.menu.findItem(R.id.list_view).isVisible =
                        activity.recAdapter.filesList.size > 0
                // Favourites and settings stay hidden while the archive is open.
                activity.menu.findItem(R.id.clear_fav).isVisible = false
                activity.menu.findItem(R.id.settings).isVisible = false
                // These items follow the listing, like the toggles above.
                activity.menu.findItem(R.id.selection).isVisible = activity.recAdapter
                    .filesList.size > 0
                activity.menu.findItem(R.id.selectAll).isVisible = activity.recAdapter
                    .filesList.size > 0
                activity.menu.findItem(R.id.show_extension).isVisible =
                    activity.recAdapter.filesList.size > 0
                // These three items are hidden whatever the listing holds.
                activity.menu.findItem(R.id.rename).isVisible = false
                activity.menu.findItem(R.id.create_archive).isVisible = false
                activity.menu.findItem(R.id.cancel_select).isVisible = false
                activity.menu.findItem(R.id.search).isVisible = activity.recAdapter
                    .filesList.size > 0
                activity.menu.findItem(R.id.hidden).isVisible = activity.recAdapter
                    .filesList.size > 0
                activity.menu.findItem(R.id.sort_mode).isVisible = activity.recAdapter
                    .filesList.size > 0
                activity.menu.findItem(R.id.folders_first).isVisible = activity.recAdapter
                    .filesList.size > 0
                // Home is always shown.
                activity.menu.findItem(R.id.home).isVisible = true
                activity.menu.findItem(R.id.properties_menu)
                    .isVisible = activity.recAdapter.filesList.size > 0
            }
        }
    }
}

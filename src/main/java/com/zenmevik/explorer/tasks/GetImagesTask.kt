/*
 * Scans device storage for image files on a background coroutine, then rebuilds the main screen to
 * show them. Constructing the class starts the work at once. The init block clears the shared
 * result lists, shows an optional progress dialog and runs getImages on Dispatchers.Default. It
 * then switches to the main thread to sort the results, install a new FilesAdapter, pick the list
 * or grid layout, set the title and AppState flags, and adjust menu items. getImages and
 * getImagesFromMicroSD both add to FileTypes.imagesPath through addImageIfNew.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * scanRecursively defaults to true and is tested first everywhere, so camera or screenshots take
 * effect only when it is passed as false; if both are then set, camera wins.
 */
class GetImagesTask(
    val scanRecursively: Boolean = true,
    val camera: Boolean = false,
    val screenshots: Boolean = false,
    val showProgress: Boolean = true
) {

    val activity = MainActivity.instance
    private val progressDialog = MyProgressDialog()

    init {

        // Results collect in the shared imagesPath list, so it is emptied before each scan.
        FileTypes.imagesPath.clear()
        FileTypes.searchList.clear()

        // The scan runs off the main thread, and every view and menu change below is moved back to
        // Dispatchers.Main.
        CoroutineScope(Dispatchers.Default).launch {

            if(showProgress) {
                withContext(Dispatchers.Main) {
                    progressDialog.show(activity!!, activity.getString(R.string.please_wait))
                }
            }

            getImages()

            withContext(Dispatchers.Main) {

                // Sorting waits until both storage scans have returned, so the whole list is
                // ordered in one pass.
                FileActions().sortList(FileTypes.imagesPath)
                progressDialog.dismissDialog()
                // The outgoing adapter's list is emptied before a new adapter replaces it below.
                activity!!.recAdapter.pathList.clear()
                AppState.homePath = "/images"

                // The saved is_list_view preference, false when absent, picks the layout; the item
                // for switching to the other layout is shown only when images were found.
                if(activity.settings.getBoolean("is_list_view", false)) {
                    activity.recView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                    activity.menu.findItem(R.id.grid_view).isVisible = FileTypes.imagesPath.size > 0
                }
                else {
                    // Column count depends on the screen density
                    val density = activity.resources.displayMetrics.density
                    // Example: density 1.0 gives 3 columns, 1.5 gives 4, and 2.0 or 3.0 gives 5.
                    val columnCount = if (density >= 0.0 && density <= 1.44) 3
                        else if (density >= 1.45 && density <= 1.94) 4
                        else 5
                    activity.recView.layoutManager = GridLayoutManager(activity, columnCount)
                    activity.menu.findItem(R.id.list_view)?.isVisible = FileTypes.imagesPath.size > 0
                }

                activity.recAdapter = FilesAdapter(FileTypes.imagesPath)
                activity.recAdapter.setSelectMode(true)
                activity.recView.adapter = activity.recAdapter

                // Only the first set flag titles the toolbar and marks AppState, in the same order
                // getImages uses to choose its mode.
                if (scanRecursively) {
                    activity.toolbar.title = activity.getString(R.string.images)
                    AppState.isAllImages = true
                } else if (camera) {
                    activity.toolbar.title = activity.getString(R.string.photos)
                    AppState.isCameraImages = true
                } else if (screenshots) {
                    activity.toolbar.title = activity.getString(R.string.screenshots)
                    AppState.isScreenshots = true
                }

                // A scroll position saved elsewhere is applied once, then the flag is cleared so
                // it is not applied again.
                if (AppState.isScrollPending) {
                    activity.recView.scrollToPosition(AppState.scrollPosition)
                    AppState.isScrollPending = false
                }

                // Items that act on the image list show only when it is non-empty; items tied to a
                // selection or a single file are hidden, since selection is reset below.
                activity.menu.run {

                    val isNotEmpty = FileTypes.imagesPath.size > 0

                    findItem(R.id.selection).isVisible = isNotEmpty

                    findItem(R.id.selectAll).isVisible = isNotEmpty

                    findItem(R.id.sort_mode).isVisible = isNotEmpty

                    findItem(R.id.rename).isVisible = false

                    findItem(R.id.create_archive).isVisible = false

                    findItem(R.id.cancel_select).isVisible = false

                    findItem(R.id.search).isVisible = isNotEmpty

                    findItem(R.id.show_extension).isVisible = isNotEmpty

                    findItem(R.id.addToFavorites).isVisible = false

                    findItem(R.id.home).isVisible = true

                    findItem(R.id.properties_menu).isVisible = false

                    findItem(R.id.share).isVisible = false
                }

                activity.refreshLayout.isEnabled = true

                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false

                if (activity.fab.isShown) {
                    activity.fab.hide()
                }
            }
        }
    }

    private fun addImageIfNew(image: File) {
        val imagePath = image.absolutePath

        // A path is added only if no stored entry equals it, so the same file is never
        // stored twice, even after a rescan.
        if (!FileTypes.imagesPath.any { imagePath == it }) {
            FileTypes.imagesPath.add(imagePath)
        }
    }

    /**
     * The default argument is the root of primary external storage; recursive calls pass
     * subdirectories instead.
     */
    private suspend fun getImages(file: File = File(Environment.getExternalStorageDirectory().absolutePath)) {
        try {
            when {
                scanRecursively -> {
                    file.listFiles()?.run {
                        if (isNotEmpty()) {
                            forEach {
                                when {
                                    // A file is taken only if its extension is in imageExtensions
                                    // and its own directory holds no .nomedia file; subdirectories
                                    // other than Android and .thumbnails are still entered when
                                    // .nomedia is present.
                                    it.isFile -> if (!File(file, ".nomedia").exists() && FileTypes.imageExtensions.contains(it.extension)) addImageIfNew(it)
                                    it.name != "Android" && it.name != ".thumbnails" -> getImages(it)
                                }
                            }
                        }
                    }
                    // Comparing against the root means the SD card scan starts only from the
                    // top-level call, not from every recursive one.
                    if(file == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard()) {
                        getImagesFromMicroSD()
                    }
                }
                camera -> {
                    val dcimDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).absolutePath
                    // Camera mode reads only direct children of DCIM/Camera; listFiles gives null
                    // for a missing folder, so nothing is added then.
                    File("$dcimDir/Camera").listFiles()?.forEach {
                        if (FileTypes.imageExtensions.contains(it.extension)) addImageIfNew(it)
                    }
                    if(MainActivity.hasSdCard()) {
                        getImagesFromMicroSD()
                    }
                }
                screenshots -> {
                    val dcimDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                    val photosDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
                    var files = File("$photosDir/Screenshots").listFiles()
                    // If DCIM/Screenshots exists, its listing replaces the Pictures one. Example:
                    // with both folders present, only DCIM/Screenshots contributes.
                    if (File("$dcimDir/Screenshots").exists()) files = File("$dcimDir/Screenshots").listFiles()
                    files?.forEach {
                        if (FileTypes.imageExtensions.contains(it.extension)) addImageIfNew(it)
                    }
                    if(MainActivity.hasSdCard()) {
                        getImagesFromMicroSD()
                    }
                }
            }
        }
        catch (soe: StackOverflowError) {
            // On StackOverflowError the same directory is scanned again after three seconds; paths
            // already stored are skipped by addImageIfNew.
            delay(3000)
            getImages(file)
        }
    }

    /**
     * Follows the same three modes as getImages, but every path is rooted at AppState.currentPath.
     */
    private suspend fun getImagesFromMicroSD(file: File = File(AppState.currentPath)) {
        try {
            if (scanRecursively) {
                file.listFiles()?.run {
                    if (isNotEmpty()) {
                        forEach {
                            when {
                                it.isFile -> if (!File(file, ".nomedia").exists() && FileTypes.imageExtensions.contains(it.extension)) addImageIfNew(it)
                                it.name != "Android" && it.name != ".thumbnails" -> getImagesFromMicroSD(it)
                            }
                        }
                    }
                }
            } else if (camera) {
                val dcimDir = "${AppState.currentPath}/DCIM"
                File("$dcimDir/Camera").listFiles()?.forEach {
                    if (FileTypes.imageExtensions.contains(it.extension)) addImageIfNew(it)
                }
            } else if (screenshots) {
                val dcimDir = "${AppState.currentPath}/DCIM"
                val photosDir = "${AppState.currentPath}/Pictures"
                var files = File("$photosDir/Screenshots").listFiles()
                if (File("$dcimDir/Screenshots").exists()) files = File("$dcimDir/Screenshots").listFiles()
                files?.forEach {
                    if (FileTypes.imageExtensions.contains(it.extension)) addImageIfNew(it)
                }
            }
        }
        catch (soe: StackOverflowError) {
            delay(3000)
            getImagesFromMicroSD(file)
        }
    }
}

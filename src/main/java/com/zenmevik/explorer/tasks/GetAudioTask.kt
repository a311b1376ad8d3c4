/*
 * Collects the absolute paths of audio files into the shared FileTypes.audioPath list and shows
 * them in MainActivity's RecyclerView. Building the task starts the work: the shared lists are
 * emptied, and a coroutine on the Default dispatcher walks external storage, plus the folder at
 * AppState.currentPath when MainActivity.hasSdCard() is true. Back on the main thread it sorts the
 * list, swaps in a new FilesAdapter, chooses a list or grid layout and sets menu items and
 * AppState selection flags. A progress dialog covers the scan only when loadingEnabled is true.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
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
import java.util.ConcurrentModificationException

/**
 * The constructor starts the scan itself; loadingEnabled only decides whether the progress dialog
 * is shown.
 */
class GetAudioTask(private val loadingEnabled: Boolean = true) {

    /**
     * Read once at construction; the later non-null assertions throw if MainActivity.getInstance()
     * returned null.
     */
    internal val activity = MainActivity.getInstance()

    internal val isLoadingEnabled get() = loadingEnabled

    private val helper = MyProgressDialog()

    init {

        // The scan appends to the audio list, so it is emptied first to keep paths from an
        // earlier listing out of the result.
        FileTypes.audioPath.clear()

        FileTypes.searchList.clear()

        // The directory walk runs off the main thread, and each view change below is switched back
        // to Dispatchers.Main.
        CoroutineScope(Dispatchers.Default).launch {

            if(isLoadingEnabled) {

                withContext(Dispatchers.Main) {

                    helper.show(
                        activity!!,
                        activity.getString(R.string.please_wait)
                    )

                }

            }

            // Suspends until the whole tree, and the SD card walk if it is started, is finished,
            // so the UI block below sees the complete list.
            getAudios()

            withContext(Dispatchers.Main) {

                // Sorted in place before the adapter is built from the same list, so rows appear
                // in sorted order.
                FileActions().sortList(FileTypes.audioPath)

                helper.dismissDialog()

                activity!!.recAdapter.pathList.clear()

                AppState.homePath = "/audio"

                // The saved "is_list_view" preference picks the layout; when the key is missing,
                // the grid is used.
                if(activity.settings.getBoolean("is_list_view", false)) {

                    activity.recView.layoutManager = LinearLayoutManager(
                        activity,
                        LinearLayoutManager.VERTICAL, false)

                    activity.menu.findItem(R.id.grid_view).isVisible =
                        FileTypes.audioPath.size > 0

                }

                else {

                    // For example, density 1.0 gives 3 columns, 1.5 gives 4 and 3.0 gives 5.
                    val density: Double = activity.resources.displayMetrics.density.toDouble()

                    // Column count grows with the screen density
                    val columnCount: Int =  if(density >= 0.0 && density <= 1.44) {
                        3
                    }

                    else if(density >= 1.45 && density <= 1.94) {
                        4
                    }

                    else {
                        5
                    }

                    activity.recView.layoutManager = GridLayoutManager(
                        activity,
                        columnCount
                    )

                    activity.menu.findItem(R.id.list_view)?.isVisible =
                        FileTypes.audioPath.size > 0

                }
                // The new adapter is built from FileTypes.audioPath and replaces the old one,
                // whose path list was cleared above.
                activity.recAdapter = FilesAdapter(FileTypes.audioPath)

                activity.toolbar.title = activity.getString(R.string.music)

                activity.recAdapter.isSelectMode = true

                activity.recView.adapter = activity.recAdapter

                // A pending scroll position stored in AppState is applied once, and the flag is
                // then cleared so a later load does not reapply it.
                if(AppState.isScrollPending) {

                    activity.recView.scrollToPosition(AppState.scrollPosition)

                    AppState.isScrollPending = false

                }

                // Selection, select all, sort, search and extension toggles are offered only when
                // at least one audio file was found.
                activity.menu.findItem(R.id.selection).isVisible =
                    FileTypes.audioPath.size > 0

                activity.menu.findItem(R.id.selectAll).isVisible =
                    FileTypes.audioPath.size > 0

                activity.menu.findItem(R.id.sort_mode).isVisible =
                    FileTypes.audioPath.size > 0

                // Item actions stay hidden because nothing is selected in the new listing.
                activity.menu.findItem(R.id.addToFavorites).isVisible = false

                activity.menu.findItem(R.id.cancel_select).isVisible = false

                activity.menu.findItem(R.id.search).isVisible =
                    FileTypes.audioPath.size > 0

                activity.menu.findItem(R.id.show_extension).isVisible =
                    FileTypes.audioPath.size > 0

                activity.menu.findItem(R.id.home).isVisible = true

                activity.menu.findItem(R.id.properties_menu).isVisible = false

                activity.menu.findItem(R.id.share).isVisible = false

                activity.menu.findItem(R.id.rename).isVisible = false

                activity.refreshLayout.isEnabled = true

                // Selection flags are reset so the new listing starts with no selection.
                AppState.selectMode = false

                AppState.multiSelect = false

                AppState.selectAll = false

                if(activity.fab.isShown) activity.fab.hide()

            }

        }

    }

    /**
     * Walks depth first from the external storage root and recurses into every subfolder except
     * those named "Android" or ".thumbnails". A null or empty listFiles() result, such as from an
     * empty folder, adds nothing.
     */
    private tailrec suspend fun getAudios(file: File = File("${Environment.getExternalStorageDirectory().absolutePath}")) {

        try {

            val audios = file.listFiles()

            if(!audios.isNullOrEmpty()) {

                forEachAudio@ for(audio in audios) {

                    if(audio.isFile) {

                        // The .nomedia check is made on the folder being listed, so it excludes
                        // only that folder's own files; its subfolders are still walked and
                        // checked on their own.
                        if(!File("$file/.nomedia").exists()) {

                            if(audio.extension in FileTypes.audioExtensions) {

                                // A path is added only if no stored path equals it, so
                                // a rescan never adds the same file twice.
                                if(!FileTypes.audioPath.any {
                                        audio.absolutePath == it}) {

                                    FileTypes.audioPath.add(audio.absolutePath)
                                }

                            }

                        }

                    }

                    else {

                        if(audio.name == "Android" || audio.name == ".thumbnails") continue@forEachAudio

                        getAudios(audio)

                    }

                }

            }

            // Only the top-level call, the one on the storage root, matches this test, so the SD
            // card walk starts at most once per scan, after the root's entries are done.
            if(file == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard()) getAudiosFromMicroSD()

        }

        // Too deep a directory tree: wait and scan again
        catch (e: StackOverflowError) {

            // A rescan of this folder after a StackOverflowError adds nothing twice, because of
            // the equality check above.
            delay(3000)

            getAudios(file)

        }

    }

    /**
     * Same walk as getAudios, starting from AppState.currentPath through the default argument. A
     * ConcurrentModificationException ends this call silently, and paths added before it are kept.
     */
    private tailrec suspend fun getAudiosFromMicroSD(file: File = File(AppState.currentPath)) {

        try {

            val audios = file.listFiles()

            if(!audios.isNullOrEmpty()) {

                forEachAudio@ for(audio in audios) {

                    // The name test comes before the file test here, so files named "Android" or
                    // ".thumbnails" are skipped as well as folders.
                    if(audio.name == "Android" || audio.name == ".thumbnails") continue@forEachAudio

                    if(audio.isFile) {

                        if(!File("$file/.nomedia").exists()) {

                            if(audio.extension in FileTypes.audioExtensions) {

                                if(!FileTypes.audioPath.any {
                                        audio.absolutePath == it}) {
                                    FileTypes.audioPath.add(audio.absolutePath)
                                }

                            }

                        }

                    }

                    else getAudiosFromMicroSD(audio)

                }

            }

        }

        catch (e: StackOverflowError) {

            delay(3000)

            getAudiosFromMicroSD(file)

        }

        catch (_: ConcurrentModificationException) {}

    }

}

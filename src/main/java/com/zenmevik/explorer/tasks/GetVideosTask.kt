/*
 * Walks external storage, plus the path in AppState.currentPath when MainActivity reports an SD
 * card, and collects video file paths into the shared FileTypes.videosPath list. It then rebuilds
 * MainActivity's file list, menu and toolbar around that list. The scan runs in a coroutine on the
 * Default dispatcher, started from init. The progress dialog and all view changes switch to the
 * Main dispatcher. getVideos drives the scan and hands off to getVideosFromMicroSD after finishing
 * the storage root, and both send matches through addVideo.
 */
package com.zenmevik.explorer.tasks

import android.annotation.SuppressLint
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

/**
 * Scans storage for videos into FileTypes.videosPath and shows them in MainActivity; constructing
 * it starts the scan at once.
 */
class GetVideosTask(private var scanRecursively: Boolean = true,
                    private var scanCamera: Boolean = false,
                    var showProgress: Boolean = true) {
    /**
     * Read once at construction; the !! uses below throw if MainActivity.instance is null at that
     * point.
     */
    val context = MainActivity.instance
    @SuppressLint("StaticFieldLeak")
    private val progressDialog = MyProgressDialog()
    init {
        // Clearing happens before the launch, so the list is already empty when the scan starts,
        // and any earlier search results go with it.
        FileTypes.videosPath.clear()
        FileTypes.searchList.clear()
        CoroutineScope(Dispatchers.Default).launch {
            if(showProgress)
                withContext(Dispatchers.Main){
                    progressDialog.show(context!!, context.getString(R.string.please_wait))}
            // This walk runs off the main thread, and the Main block below starts only after it
            // returns, so the list is complete before it is sorted and shown.
            getVideos(File(Environment.getExternalStorageDirectory().absolutePath))
            withContext(Dispatchers.Main) {
                // Sorting happens before the adapter is built below, so the adapter shows the
                // sorted order.
                FileActions().sortList(FileTypes.videosPath)
                progressDialog.dismissDialog()
                // This clears the outgoing adapter's pathList before a new adapter replaces it.
                context!!.recAdapter.pathList.clear()
                AppState.homePath = "/videos"

                if(context.settings.getBoolean("is_list_view", false)) {
                    context.recView.layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    // In list view the grid_view switch is offered only when at least one video
                    // was found.
                    context.menu.findItem(R.id.grid_view).isVisible = FileTypes.videosPath.size > 0
                }
                else {
                    // The column count follows screen density: density 1.0 gives 3 columns, 1.5
                    // gives 4 and 3.0 gives 5.
                    context.recView.layoutManager =
                        GridLayoutManager(
                            context,
                            when(context.resources.displayMetrics.density){
                                in 0.0..1.44 -> 3
                                in 1.45..1.94 -> 4
                                else -> 5
                            }
                        )
                    // The safe call here skips a missing list_view item, unlike the other findItem
                    // calls, which would throw.
                    context.menu.findItem(R.id.list_view)?.isVisible = FileTypes.videosPath.size > 0
                }
                // The adapter is built on the shared videosPath list filled by the scan.
                context.recAdapter = FilesAdapter(FileTypes.videosPath)
                context.toolbar.title =  context.getString(R.string.videos)
                context.recAdapter.setSelectMode(true)
                context.recView.adapter = context.recAdapter
                // A pending scroll restores AppState.scrollPosition once; clearing the flag lets
                // later rebuilds start at the top.
                if(AppState.isScrollPending) {
                    context.recView.scrollToPosition(AppState.scrollPosition)
                    AppState.isScrollPending = false
                }
                // Actions that work on the whole list need at least one video, while per-item
                // actions stay hidden because selection state is reset below.
                context.menu.findItem(R.id.selection).isVisible = FileTypes.videosPath.size > 0
                context.menu.findItem(R.id.selectAll).isVisible = FileTypes.videosPath.size > 0
                context.menu.findItem(R.id.sort_mode).isVisible = FileTypes.videosPath.size > 0
                context.menu.findItem(R.id.addToFavorites).isVisible = false
                context.menu.findItem(R.id.rename).isVisible = false
                context.menu.findItem(R.id.create_archive).isVisible = false
                context.menu.findItem(R.id.cancel_select).isVisible = false
                context.menu.findItem(R.id.search).isVisible = FileTypes.videosPath.size > 0
                context.menu.findItem(R.id.show_extension).isVisible = FileTypes.videosPath.size > 0
                context.menu.findItem(R.id.home).isVisible = true
                context.menu.findItem(R.id.properties_menu).isVisible = false
                context.menu.findItem(R.id.share).isVisible = false
                context.refreshLayout.isEnabled = true
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false
                if(context.fab.isShown) context.fab.hide()
                context.menu.setGroupVisible(R.id.group_videos, true)
            }
        }
    }

    /**
     * With scanRecursively set, every subfolder is descended except those named Android or
     * .thumbnails. Without it, only DCIM/Camera is read, and only when scanCamera is true; with
     * both flags false nothing is added.
     */
    private suspend fun getVideos(file: File) {
        try {
            when(scanRecursively) {
                true -> {
                    // listFiles returns null for unreadable paths and non-directories, so this
                    // check skips those as well as empty folders.
                    if(!file.listFiles().isNullOrEmpty())
                        for(video in file.listFiles()!!) {
                            if(video.isFile) {
                                // The .nomedia test is on the parent folder, so one such file
                                // excludes every video directly inside it, while its subfolders
                                // are still walked.
                                if(!File("$file/.nomedia").exists())
                                    if(FileTypes.videoExtensions.contains(video.extension)) addVideo(video)
                            }
                            else {
                                if(video.name != "Android" && video.name != ".thumbnails") getVideos(video)
                            }
                        }
                    // The file == root test lets only the top-level call start the SD card pass,
                    // so it runs once per scan and not once per folder.
                    if(file == File(Environment.getExternalStorageDirectory().absolutePath) && MainActivity.hasSdCard()) getVideosFromMicroSD(File(AppState.currentPath))
                }
                false -> {
                    if(scanCamera){
                        val folder = "${Environment
                            .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM)
                            .absolutePath}/Camera"
                        // Camera files are matched by extension alone: there is no .nomedia test
                        // and no descent into subfolders.
                        val files: Array<File>? = File(folder).listFiles()
                        if(!files.isNullOrEmpty()) {
                            for(video in files) {
                                if(FileTypes.videoExtensions.contains(video.extension)) addVideo(video)
                            }
                        }
                        if(MainActivity.hasSdCard()) getVideosFromMicroSD(File(AppState.currentPath))
                    }
                }
            }
        }
        catch(e: StackOverflowError) {
            // Wait and scan the folder again
            delay(3000)
            getVideos(file)
        }
    }

    /**
     * For recursive scans, the Android and .thumbnails name test applies to files as well as
     * folders, and a folder's listing is requested up to three times.
     */
    private suspend fun getVideosFromMicroSD(file: File) {
        try {
            when(scanRecursively) {
                true -> {
                    if(file.listFiles() != null) {
                        if(!file.listFiles().isNullOrEmpty())
                            for(video in file.listFiles()!!) {
                                if(video.name != "Android" && video.name != ".thumbnails") {
                                    if(video.isFile){
                                        if(!File("$file/.nomedia").exists())
                                            if(FileTypes.videoExtensions.contains(video.extension)) addVideo(video)
                                    }
                                    else getVideosFromMicroSD(video)}}}}
                false -> {
                    if(scanCamera){
                        // Camera mode reads the DCIM/Camera folder under AppState.currentPath and
                        // ignores the file argument.
                        val folder = "${AppState.currentPath}/DCIM"
                        val files: Array<File>? = File("$folder/Camera").listFiles()
                        if (!files.isNullOrEmpty()) {
                            for (video in files) {
                                if (FileTypes.videoExtensions.contains(video.extension)) addVideo(video)
                            }
                        }
                    }
                }
            }
        }
        catch(e: StackOverflowError) {
            // Wait and scan the folder again
            delay(3000)
            getVideosFromMicroSD(file)
        }
    }

    // Adds the path unless it is already listed
    private fun addVideo(video: File) {
        val paths = FileTypes.videosPath
        // Only an equal listed path blocks it: with "/v/a.mp4" listed, a second
        // "/v/a.mp4" is skipped. Each add checks the whole list.
        if(paths.none{video.absolutePath == it}) paths.add(video.absolutePath)
    }
}

/*
 * Extracts an archive into its own folder under "Files X/Archives" on external storage while a
 * progress dialog is shown, then refreshes the main screen. All work starts from the constructor.
 * It shows the dialog, then launches a coroutine that prepares folders and extracts on the Default
 * dispatcher, then switches to the Main dispatcher to report the result and rebuild the view for
 * the current AppState.homePath. The code reads and changes shared state held in
 * MainActivity.instance, FilesAdapter.instance and AppState. destinationPath is built up step by
 * step in the background, then replaced with a display form for the toast.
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
 * Creating an instance is all that is needed to run the extraction, since there is no other entry
 * point. The password is handed unchanged to extractArchive.
 */
class Unzipper(val zipFile : String, val password : String = "") {

    /**
     * The dialog is shown in init and dismissed on both the failure path and the success path.
     */
    private val progressDialog = MyProgressDialog()

    /**
     * If this folder exists, it is renamed to the "Files X" folder before anything else is
     * created.
     */
    private val appDir = "${Environment.getExternalStorageDirectory().absolutePath}/Explorer X"

    /**
     * Starts as the "Files X" root. Extracting "/x/photos.zip" grows it to ".../Files
     * X/Archives/photos".
     */
    var destinationPath = "${Environment.getExternalStorageDirectory().absolutePath}/Files X"

    init {

        // MainActivity.instance must be non-null here, or the !! throws before any file work
        // starts.
        progressDialog.show(MainActivity.instance!!, MainActivity.instance!!.getString(R.string.unzipping)!!)

        // The file work runs off the main thread, so the constructor returns at once. Every UI
        // change below is wrapped in withContext(Dispatchers.Main).
        CoroutineScope(Dispatchers.Default).launch {

            // Move the old app folder to the new location
            if (File(appDir).exists())
                // The result of renameTo is ignored. If the rename does not happen, the check
                // below creates "Files X" instead.
                File(appDir).renameTo(File(destinationPath))

            if (!File(destinationPath).exists())
                // mkdir creates only the last path level, so the parent must already exist. Its
                // result is ignored, as is the one for "Archives".
                File(destinationPath).mkdir()

            destinationPath += "/Archives"

            if (!File(destinationPath).exists())
                // "Archives" is created before the per-archive path is appended, so the archive
                // folder has an existing parent.
                File(destinationPath).mkdir()

            // nameWithoutExtension drops only the text after the last dot, so "a.tar.gz" gives
            // "a.tar". Archives with the same base name share one folder.
            destinationPath += "/${File(zipFile).nameWithoutExtension}"

            // Extract the archive into the destination folder; an unreadable archive or a wrong
            // password ends here with the unpacking error.
            if (!extractArchive(zipFile, destinationPath, password)) {
                // On failure, the dialog is closed and the error toast shown. return@launch then
                // ends the coroutine, so no view refresh happens, and the folders already made
                // stay on disk.
                withContext(Dispatchers.Main) {
                    progressDialog.dismissDialog()
                    MessageToast(MainActivity.instance!!,
                        MainActivity.instance!!.getString(R.string.error_unpacking_archive))
                }
                return@launch
            }

            withContext(Dispatchers.Main) {

                // The success path begins by closing the dialog, then clears cached paths and any
                // selection so the refreshed list starts unselected (selectedPosition -1).
                progressDialog.dismissDialog()

                FilesAdapter.instance?.cachedPaths?.clear()
                MainActivity.instance?.isSelectionMode = false
                FilesAdapter.instance?.selectedPosition = -1

                // Overwrites the real extraction path with one that starts with the sdcard string.
                // This value is only used in the toast that follows.
                destinationPath = "${MainActivity.instance!!.getString(R.string.sdcard)}/Files X" +
                        "/Archives/${File(zipFile).nameWithoutExtension}"

                MessageToast(MainActivity.instance!!,
                    MainActivity.instance!!.getString(R.string.unzipped_to,
                        destinationPath))

                // These nine virtual home keys are category views rebuilt by category. Any other
                // homePath is treated as a real directory in the else branch.
                if (AppState.homePath == "/home" ||
                        AppState.homePath == "/images" ||
                        AppState.homePath == "/videos" ||
                        AppState.homePath == "/audio" ||
                        AppState.homePath == "/documents" ||
                        AppState.homePath == "/archives" ||
                        AppState.homePath == "/apk" ||
                        AppState.homePath == "/recent_files" ||
                        AppState.homePath == "/fav") {
                    // Only "/archives" and "/recent_files" get their own branch. Every other
                    // virtual key, "/fav" included, goes to else. pendingPaths is cleared before
                    // each task object is created, and the created objects are not kept.
                    when (AppState.homePath) {

                        "/archives" -> {
                            FilesAdapter.instance?.pendingPaths?.clear()
                            MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.archives)

                            GetArchiveTask()
                        }

                        "/recent_files" -> {
                            FilesAdapter.instance?.pendingPaths?.clear()
                            MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.recent_files)

                            GetRecentFilesTask()
                        }

                        else -> {

                            // Outside /archives and /recent_files, the view is rebuilt only while
                            // a favorites view is active, and then it switches to favorites. Otherwise
                            // it is left as it is.
                            if (AppState.isFavoritesView) {
                                FilesAdapter.instance?.favList?.clear()
                                // homePath is forced to "/fav" even when the active key was, for
                                // example, "/home", because the favorites flag decides this
                                // branch.
                                AppState.homePath = "/fav"
                                AppState.isFavoritesView = true
                                // A new FilesAdapter is built from loadFavorites(). Stable ids are
                                // set before the adapter is attached to recView.
                                MainActivity.instance?.recAdapter = FilesAdapter(
                                    MainActivity.instance?.loadFavorites()!!
                                )
                                MainActivity.instance?.toolbar?.title =
                                    MainActivity.instance!!.getString(R.string.favorites)
                                MainActivity.instance?.recAdapter?.setHasStableIds(true)
                                MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter

                                // The grid toggle is shown in list mode and the list toggle in
                                // grid mode, so only the switch to the other layout appears. Each
                                // item is tied to whether filesList is non-empty. With size 0,
                                // search, clear_fav, selection, selectAll and show_extension are
                                // hidden, and home stays visible.
                                if (MainActivity.instance?.settings?.getBoolean(
                                        "is_list_view",
                                        false
                                    ) == true
                                )
                                    MainActivity.instance?.menu?.findItem(
                                        R.id.grid_view
                                    )?.isVisible =
                                        FilesAdapter.instance!!.filesList!!.size > 0
                                else
                                    MainActivity.instance?.menu?.findItem(
                                        R.id.list_view
                                    )?.isVisible =
                                        FilesAdapter.instance!!.filesList!!.size > 0

                                MainActivity.instance?.menu?.findItem(
                                    R.id.search
                                )?.isVisible =
                                    FilesAdapter.instance!!.filesList!!.size > 0

                                MainActivity.instance?.menu?.findItem(
                                    R.id.home
                                )?.isVisible = true

                                MainActivity.instance?.menu?.findItem(
                                    R.id.clear_fav
                                )?.isVisible =
                                    FilesAdapter.instance!!.filesList!!.size > 0

                                MainActivity.instance?.menu?.findItem(
                                    R.id.selection
                                )?.isVisible =
                                    FilesAdapter.instance!!.filesList!!.size > 0

                                MainActivity.instance?.menu?.findItem(
                                    R.id.selectAll
                                )?.isVisible =
                                    FilesAdapter.instance!!.filesList!!.size > 0

                                MainActivity.instance?.menu?.findItem(
                                    R.id.show_extension
                                )?.isVisible =
                                    FilesAdapter.instance!!.filesList!!.size > 0
                            }
                        }
                    }
                } else {
                    // For real directories only the toolbar title changes. With a pathHistory of
                    // size 1, the title is the fixed root label. Otherwise it is the last
                    // pathHistory entry. If homePath matches no branch, the title is left
                    // unchanged. The branches are tried in order, so if currentPath equals the
                    // storage root, the sdcard label wins.
                    when {

                        AppState.homePath ==
                                Environment.getExternalStorageDirectory().absolutePath ->
                            if (FilesAdapter.instance!!.pathHistory!!.size == 1)
                                MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.sdcard)
                            else
                                MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory!![
                                        FilesAdapter.instance!!.pathHistory!!.lastIndex]

                        // When the home is the current path but not the storage root, the root
                        // label is the memory card string.
                        AppState.homePath == AppState.currentPath ->
                            if (FilesAdapter.instance!!.pathHistory!!.size == 1)
                                MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(
                                    R.string.memory_card)
                            else
                                MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory!![
                                        FilesAdapter.instance!!.pathHistory!!.lastIndex]

                        AppState.homePath ==
                                Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS).absolutePath ->
                            if (FilesAdapter.instance!!.pathHistory!!.size == 1)
                                MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.downloads)
                            else
                                MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory!![
                                        FilesAdapter.instance!!.pathHistory!!.lastIndex]

                        AppState.homePath ==
                                "${Environment.getExternalStorageDirectory().absolutePath}/Bluetooth" ->
                            if (FilesAdapter.instance!!.pathHistory!!.size == 1)
                                MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.bluetooth)
                            else
                                MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory!![
                                        FilesAdapter.instance!!.pathHistory!!.lastIndex]
                    }

                    // Reloads the adapter with the last pathList entry. pathList must be
                    // non-empty, or lastIndex is -1 and the index throws.
                    FilesAdapter.instance?.update(File(FilesAdapter.instance!!.pathList[
                            FilesAdapter.instance!!.pathList.lastIndex]))

                    // Suspends the Main coroutine for 150 ms without blocking the thread. The menu
                    // checks below read filesList only after this pause.
                    delay(150)

                    if (MainActivity.instance?.settings?.getBoolean("is_list_view",false) == true)
                        MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible =
                            FilesAdapter.instance!!.filesList!!.size > 0
                    else
                        MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible =
                            FilesAdapter.instance!!.filesList!!.size > 0

                    // Share, rename, create_archive and cancel_select are hidden unconditionally,
                    // matching the selection mode turned off above.
                    MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = false

                    MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.menu?.findItem(R.id.rename)?.isVisible = false

                    MainActivity.instance?.menu?.findItem(R.id.create_archive)?.isVisible = false

                    MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = false

                    MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.menu?.findItem(R.id.hidden)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    // Home is shown whatever the list size, and pull-to-refresh is re-enabled
                    // last.
                    MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = true

                    MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible =
                        FilesAdapter.instance!!.filesList!!.size > 0

                    MainActivity.instance?.refreshLayout?.isEnabled = true
                }
            }
        }
    }
}

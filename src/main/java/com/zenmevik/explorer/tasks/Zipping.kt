/*
 * Builds a zip archive from a list of file paths on a background coroutine while a progress dialog
 * is shown, then returns the main screen to normal browsing. All the work starts in the
 * constructor, so creating a Zipping instance runs it. File work runs on Dispatchers.Default, and
 * every UI change is moved to the main thread with withContext. When zipping finishes, it clears
 * selection flags held in MainActivity, FilesAdapter and AppState. It then reloads either the
 * active category view or the current folder and sets menu visibility by whether the resulting
 * list is empty.
 */
package com.zenmevik.explorer.tasks

import android.os.Environment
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
import zipper.core.archive.util.ZipArchiver

/**
 * files holds the paths to add, in order. password is passed unchanged to ZipArchiver for every
 * file. nameArchive becomes the archive's base name, with ".zip" appended.
 */
class Zipping(var files: List<String>, var password: String = "", var nameArchive: String)
{
    private val notifier = MyProgressDialog()
    private val appFolder = "${Environment.getExternalStorageDirectory().absolutePath}/Explorer X"
    /**
     * Starts as the Files X folder and is extended in place while the coroutine runs. For
     * nameArchive "photos", path becomes "<storage root>/Files X/Archives/photos.zip" after the
     * two appends below. It is reassigned to a display string once zipping ends.
     */
    var path = "${Environment.getExternalStorageDirectory().absolutePath}/Files X"
    /**
     * Read once, at construction. The !! throws NullPointerException when no MainActivity instance
     * exists, before the dialog is ever shown.
     */
    val context = MainActivity.instance!!
    /**
     * The menu must also exist at construction, for the same reason.
     */
    val menu = MainActivity.instance?.menu!!

    init
    {
        // Shown before the coroutine starts, so it stays visible while the folders are created.
        notifier.show(context, context.getString(R.string.please_wait))
        // This scope is not tied to any lifecycle, so the job keeps running after the screen that
        // started it goes away.
        CoroutineScope(Dispatchers.Default).launch()
        {
            // Move the old app folder to the current one
            if(File(appFolder).exists())
                // The Boolean result of renameTo is ignored. The existence check below creates
                // Files X whether or not the rename worked.
                File(appFolder).renameTo(File(path))
            if(!File(path).exists())
                // mkdir creates one level only, which works here because the parent is the storage
                // root.
                File(path).mkdir()
            path += "/Archives"
            if(!File(path).exists())
                File(path).mkdir()
            path += "/$nameArchive.zip"
            // Every file is zipped into the same archive path, one at a time, in list order.
            files.indices.forEach()
            {
                withContext(Dispatchers.Main)
                {
                    try
                    {
                        // The counter is 1-based. With 3 files, index 0 named a.txt shows the
                        // values "1", "3" and "a.txt".
                        notifier.updateMessage(context.getString(R.string.zipping, (it + 1).toString(),
                            files.size.toString(), File(files[it]).name))
                    }
                    catch(e: Exception)
                    {
                        MessageToast(context, e.message ?: context.getString(R.string.unknown_error))
                        // This leaves only the message update. The file below is still zipped.
                        return@withContext
                    }
                }
                try
                {
                    // Runs on the Default dispatcher, because withContext above has already
                    // returned.
                    ZipArchiver.zip(files[it], path, password)
                }
                catch(e: Exception)
                {
                    withContext(Dispatchers.Main)
                    {
                        notifier.dismissDialog()
                        MessageToast(context, e.message ?: context.getString(R.string.unknown_error))
                    }
                    // Ends the whole coroutine. Remaining files are skipped, and the selection
                    // reset and view refresh below never run.
                    return@launch
                }
            }
            // The explicit Any type is needed because the branches return different task objects
            // or Unit. The result is discarded.
            withContext<Any>(Dispatchers.Main)
            {
                notifier.dismissDialog()

                // Both path collections are cleared only when an adapter instance exists.
                FilesAdapter.instance?.cachedPaths?.clear()
                FilesAdapter.instance?.pendingPaths?.clear()

                // Selection state is spread over MainActivity, FilesAdapter and AppState, and all
                // of it is reset together here.
                MainActivity.instance?.isSelectionMode = false
                FilesAdapter.instance?.selectedPosition = -1
                FilesAdapter.instance?.isSelectMode = false
                FilesAdapter.instance?.isSelectionMode = false
                FilesAdapter.instance?.isSelectingAll = false
                AppState.isSearching = false
                AppState.selectMode = false
                AppState.multiSelect = false
                AppState.selectAll = false
                // Puts back the add icon on the floating button.
                context.fab.setImageDrawable(context.getDrawable(R.drawable.ic_add_white_24dp))
                // Rebuilt from the sdcard string instead of the absolute storage path, and used
                // only for the toast. The archive location itself is not used after this point.
                path = "${MainActivity.instance!!.getString(R.string.sdcard)}/Files X/Archives"
                MessageToast(MainActivity.instance!!, MainActivity.instance!!.getString(R.string.zipped_in, path))
                // Category views are marked by these fixed pseudo-paths. Any other homePath is
                // treated as a real folder and handled in the else branch.
                if(AppState.homePath == "/home" || AppState.homePath == "/images" ||
                        AppState.homePath == "/videos" || AppState.homePath == "/audio" ||
                        AppState.homePath == "/documents" || AppState.homePath == "/archives" ||
                        AppState.homePath == "/apk" || AppState.homePath == "/recent_files" ||
                        AppState.homePath == "/fav")
                {
                    if(AppState.homePath == "/images")
                    {
                        // Creating the matching task object is the only action here. If none of
                        // the three flags is set, Unit is returned and nothing is reloaded.
                        return@withContext when
                        {
                            AppState.isAllImages -> GetImagesTask()
                            AppState.isCameraImages -> GetImagesTask(scanRecursively = false, camera = true)
                            AppState.isScreenshots -> GetImagesTask(scanRecursively = false, screenshots = true)
                            else -> Unit
                        }
                    }
                    if(AppState.homePath == "/videos")
                    {
                            // Shows the video filter group first. When both items are checked,
                            // all_videos wins because it is tested first.
                            menu.setGroupVisible(R.id.group_videos, true)
                            return@withContext when
                            {
                                menu.findItem(R.id.all_videos).isChecked -> GetVideosTask()
                                menu.findItem(R.id.camera_videos).isChecked -> GetVideosTask(scanRecursively = false, scanCamera = true)
                                else -> Unit
                            }
                    }

                    if(AppState.homePath == "/audio")
                        return@withContext GetAudioTask()
                    if(AppState.homePath == "/documents")
                    {
                        // The first checked filter in this order decides the task. For example,
                        // when text_files and pdf_files are both checked, only text is included.
                        menu.setGroupVisible(R.id.group_documents, true)
                        return@withContext when
                        {
                            menu.findItem(R.id.all_doc).isChecked -> GetDocumentsTask()
                            menu.findItem(R.id.text_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includeText = true)
                            menu.findItem(R.id.html_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includeWeb =  true)
                            menu.findItem(R.id.xml_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includeXml = true)
                            menu.findItem(R.id.word_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includeWord = true)
                            menu.findItem(R.id.excel_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includeSpreadsheets = true)
                            menu.findItem(R.id.pdf_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includePdf = true)
                            menu.findItem(R.id.powerpoint_files).isChecked -> GetDocumentsTask(includeAllDocuments = false, includePresentations = true)
                            else -> Unit
                        }
                    }

                    if(AppState.homePath == "/archives")
                        return@withContext GetArchiveTask()

                    if(AppState.homePath == "/apk")
                        return@withContext GetAPKTask()

                    if(AppState.homePath == "/recent_files")
                        return@withContext GetRecentFilesTask()

                    // Every category except "/home" and "/fav" has returned above, so only those
                    // can reach this block.
                    if(AppState.isFavoritesView)
                    {
                        // Only reachable for "/home" or "/fav". When isFavoritesView is false,
                        // neither view is refreshed. The old favorites list is cleared, and a new
                        // adapter is built from loadFavorites().
                        FilesAdapter.instance?.favList?.clear()
                        AppState.homePath = "/fav"
                        AppState.isFavoritesView = true
                        context.recAdapter =
                            FilesAdapter(context
                                .loadFavorites())
                        context.toolbar.title = context.getString(R.string.favorites)
                        // This must come before the adapter is attached to the RecyclerView,
                        // because setHasStableIds throws once the adapter has observers.
                        context.recAdapter.setHasStableIds(true)
                        context.recView.adapter = context.recAdapter
                        // Suspends for 50 ms without blocking the main thread before the menu is
                        // computed from the list size.
                        delay(50)
                        // In list view the grid toggle is the one offered, and in grid view the
                        // list toggle. Either is shown only when favorites are not empty.
                        if(context.settings.getBoolean("is_list_view", false))
                            context.menu.findItem(R.id.grid_view)
                                .isVisible = context.recAdapter.filesList.size > 0
                        else context.menu.findItem(R.id.list_view)
                            .isVisible = context.recAdapter.filesList.size > 0
                        menu.findItem(R.id.search).isVisible = context.recAdapter.filesList.size > 0
                        menu.findItem(R.id.home).isVisible = true
                        menu.findItem(R.id.clear_fav).isVisible = context.recAdapter.filesList.size > 0
                        menu.findItem(R.id.selection).isVisible = context.recAdapter.filesList.size > 0
                        menu.findItem(R.id.selectAll).isVisible = context.recAdapter.filesList.size > 0
                        menu.findItem(R.id.show_extension).isVisible = context.recAdapter.filesList.size > 0
                    }
                }
                else
                {
                    // At the root of a known location (pathHistory size 1), the toolbar shows its
                    // localized name. Deeper down it shows the last pathHistory entry. A homePath
                    // equal to currentPath is labelled as the memory card.
                    if(AppState.homePath == Environment.getExternalStorageDirectory().absolutePath)
                    {
                        if(FilesAdapter.instance!!.pathHistory.size == 1)
                            MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.sdcard)
                        else
                            MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory[FilesAdapter.instance!!.pathHistory.lastIndex]
                    }
                    else if(AppState.homePath == AppState.currentPath)
                    {
                        if(FilesAdapter.instance!!.pathHistory.size == 1)
                            MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.memory_card)
                        else
                            MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory[FilesAdapter.instance!!.pathHistory.lastIndex]
                    }
                    else if(AppState.homePath == Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
                    {
                        if(FilesAdapter.instance!!.pathHistory.size == 1)
                            MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.downloads)
                        else
                            MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory[FilesAdapter.instance!!.pathHistory.lastIndex]
                    }
                    else if(AppState.homePath == "${Environment.getExternalStorageDirectory().absolutePath}/Bluetooth")
                    {
                        if(FilesAdapter.instance!!.pathHistory.size == 1)
                            MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.bluetooth)
                        else
                            MainActivity.instance?.toolbar?.title = FilesAdapter.instance!!.pathHistory[FilesAdapter.instance!!.pathHistory.lastIndex]
                    }
                    // Reloads the folder at the end of pathList. FilesAdapter.instance must be
                    // non-null here because of the !!.
                    FilesAdapter.instance?.update(File(FilesAdapter.instance!!.pathList[FilesAdapter.instance!!.pathList.lastIndex]))
                    delay(50)
                    if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
                        MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = context.recAdapter.filesList.size > 0
                    else MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = context.recAdapter.filesList.size > 0
                    // Actions tied to a selection stay hidden because selection mode was just
                    // reset. Browsing actions appear only when the folder has at least one entry.
                    MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = false
                    MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.rename)?.isVisible = false
                    MainActivity.instance?.menu?.findItem(R.id.create_archive)?.isVisible = false
                    MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = false
                    MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.hidden)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    // Home stays reachable even when the folder is empty.
                    MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = true
                    MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = FilesAdapter.instance!!.filesList.size > 0
                    MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = false
                    // Turns pull-to-refresh back on for the refreshed folder.
                    MainActivity.instance?.refreshLayout?.isEnabled = true

                }
            }
        }
    }
}

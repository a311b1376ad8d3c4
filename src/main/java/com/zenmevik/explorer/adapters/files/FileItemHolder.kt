/*
 * Turns one tap on a list item into its action: entering a folder, opening a file, switching to a
 * home screen entry or toggling a checkbox in selection mode. All of the work runs in the
 * constructor. The constructor reads shared state from the FilesAdapter companion instance
 * (pathList, pathHistory, visibleFiles, searchList, pendingPaths, filesList), from
 * MainActivity.instance, from AppState and from the FileTypes lists. It writes the same state back
 * before the next tap reads it. Files go through openFile, which chooses a viewer by extension,
 * fills the matching FileTypes neighbour list and index, and starts an ACTION_VIEW intent with a
 * FileProvider URI. Any exception that escapes, including a NullPointerException from a `!!` on a
 * missing instance, ends in a toast.
 */
package com.zenmevik.explorer.adapters.files

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenmevik.explorer.ApkInstallLauncher
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.ArchiveChecker
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.AudioPlayerActivity
import com.zenmevik.explorer.activities.ImagesActivity
import com.zenmevik.explorer.activities.TextEditorActivity
import com.zenmevik.explorer.activities.VideoViewerActivity
import com.zenmevik.explorer.activities.main.MainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.adapters.files.FilesAdapter.Companion.instance
import com.zenmevik.explorer.tasks.GetAPKTask
import com.zenmevik.explorer.tasks.GetArchiveTask
import com.zenmevik.explorer.tasks.GetAudioTask
import com.zenmevik.explorer.tasks.GetDocumentsTask
import com.zenmevik.explorer.tasks.GetImagesTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.tasks.GetVideosTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The class keeps no fields beyond the view and exposes no members, so a caller creates it only
 * for its side effects, once per tap, with the tapped adapter position.
 */
class FileItemHolder(private val itemView: View, position: Int)
{
    /**
     * The branch is chosen in a fixed order: selection mode first, then ordinary folders, then
     * each special homePath, and last the fixed positions of the home screen.
     */
    init
    {
        // This catch covers every exception type, so a failure anywhere below, such as an index
        // that is out of range or a null instance, shows a toast instead of crashing the tap
        // handler.
        try
        {
            // The checkbox visibility is the only signal of selection mode. A checkbox that is
            // visible or invisible, rather than gone, sends the tap to the toggle at the end.
            if(itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility == View.GONE)
            {
                // Ordinary folder browsing; the special home paths are handled below
                if(AppState.homePath !in listOf("/home", "/images", "/videos", "/audio", "/documents", "/archives", "/apk", "/recent_files", "/fav"))
                {
                    // A null searchList means the adapter shows a plain folder listing, so new
                    // paths are built from pathList. Otherwise the items are search results, and
                    // each path is built from the item's own parent.
                    if(instance?.searchList == null)
                    {
                        // lastIndex is read before the new path is pushed, so pathList[lastIndex]
                        // is the parent folder; the menu checks below read the folder entered.
                        val lastIndex = instance?.pathList?.lastIndex!!
                        // The position must index visibleFiles, so the adapter has to bind items
                        // in the same order. A stale position throws and reaches the outer catch.
                        val file = instance?.visibleFiles!![position]
                        // An entry that is neither a directory nor a regular file gets no else
                        // branch here, so the tap then does nothing.
                        if(file.isDirectory)
                        {
                            if(file.exists())
                            {
                                // Both branches push the same path and history entry. They differ
                                // in order and menu handling: here the title is set before update,
                                // and the menu refresh is handed to updateSelectionMenu. The cut
                                // branch calls update first and sets the menu items directly.
                                if(!MainActivity.instance?.isCutPending!!)
                                {
                                    // The child path joins the parent entry and the item's label
                                    // text. For example, "/storage/emulated/0" and "Music" give
                                    // "/storage/emulated/0/Music". So the label must show the
                                    // exact folder name.
                                    instance?.pathList?.add("${instance?.pathList?.get(lastIndex)}/${itemView.findViewById<TextView>(R.id.textView_recycler).text}")
                                    // pathHistory gets only the bare folder name, while pathList
                                    // gets the full path. Both lists grow by one per folder
                                    // entered.
                                    instance?.pathHistory?.add(itemView.findViewById<TextView>(R.id.textView_recycler).text.toString())
                                    MainActivity.instance?.toolbar?.title = itemView.findViewById<TextView>(R.id.textView_recycler).text.toString()
                                    instance?.update(file)
                                    // The launch context Dispatchers.Main overrides the Default
                                    // scope, so the block runs on the main thread after this tap
                                    // returns. By then lastIndex points at the folder just pushed.
                                    // Nothing runs while a paste is pending or a search is active.
                                    if(!MainActivity.instance?.isPastePending!! && !AppState.isSearching) CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) { MainActivity.instance?.updateSelectionMenu(instance?.pathList?.lastIndex!!) }
                                }
                                else
                                {
                                    // This is the cut-pending branch. It pushes the path the same
                                    // way as above, then reloads the adapter before setting the
                                    // title.
                                    instance?.pathList?.add("${instance?.pathList?.get(lastIndex)}/${itemView.findViewById<TextView>(R.id.textView_recycler).text}")
                                    instance?.pathHistory?.add(itemView.findViewById<TextView>(R.id.textView_recycler).text.toString())
                                    instance?.update(file)
                                    MainActivity.instance?.toolbar?.title = itemView.findViewById<TextView>(R.id.textView_recycler).text.toString()
                                    // The menu items below are recomputed only when no paste is
                                    // pending, and they are computed from the adapter state that
                                    // update has just produced.
                                    if(!MainActivity.instance?.isPastePending!!)
                                    {
                                        // Selection is offered only when the new folder's
                                        // filesList has at least one entry.
                                        MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = instance?.filesList?.size!! > 0
                                        // Select all stays visible until every entry is pending.
                                        // For example, 3 pending paths in a folder that lists 5
                                        // entries keep it visible, and 5 of 5 hide it. If
                                        // listFiles returns null, the null size never equals the
                                        // count, so only the filesList check decides.
                                        MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible = instance?.pendingPaths?.size!! != File(instance?.pathList!![instance?.pathList?.lastIndex!!]).listFiles()?.size && instance?.filesList?.size!! > 0
                                        // Rename needs exactly one pending path. Zero or two or
                                        // more hide it.
                                        MainActivity.instance?.menu?.findItem(R.id.rename)?.isVisible = instance?.pendingPaths?.size == 1
                                        // Archiving is offered as soon as at least one path is
                                        // pending.
                                        MainActivity.instance?.menu?.findItem(R.id.create_archive)?.isVisible = instance?.pendingPaths?.size!! > 0
                                        // Cancel select is always hidden after entering a folder,
                                        // whatever is pending.
                                        MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = false
                                        // From here on, each remaining item depends only on
                                        // whether the new folder has entries, so an empty folder
                                        // hides all of them together.
                                        MainActivity.instance?.menu?.findItem(R.id.hidden)?.isVisible = instance?.filesList?.size!! > 0
                                        MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = instance?.filesList?.size!! > 0
                                        MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible = instance?.filesList?.size!! > 0
                                        MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible = instance?.filesList?.size!! > 0
                                        MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = instance?.filesList?.size!! > 0
                                        MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = instance?.filesList?.size!! > 0
                                    }
                                }
                            }
                            else MessageToast(MainActivity.instance!!, MainActivity.instance?.getString(R.string.folder_not_found)!!)
                        }
                        else if(file.isFile) openFile(file.absolutePath, files = instance?.visibleFiles!!)
                    }
                    else
                    {
                        // In search results, the position indexes the same visibleFiles list,
                        // which now holds matches that can come from different folders.
                        val file = instance?.visibleFiles!![position]
                        if(file.isDirectory)
                        {
                            if(file.exists())
                            {
                                // The path comes from the result's own parent directory and not
                                // from pathList. For example, a match "/sdcard/A/B" labelled "B"
                                // pushes "/sdcard/A/B" even if the list was showing another
                                // folder.
                                instance?.pathList?.add("${instance?.visibleFiles?.get(position)?.parent!!}/${itemView.findViewById<TextView>(R.id.textView_recycler).text}")
                                instance?.pathHistory?.add(itemView.findViewById<TextView>(R.id.textView_recycler).text.toString())
                                instance?.update(file)
                                MainActivity.instance?.toolbar?.title = itemView.findViewById<TextView>(R.id.textView_recycler).text.toString()
                                // While a search is active, the menu is left as it is. Otherwise
                                // the same visibility rules apply as in the plain folder branch.
                                if(!MainActivity.instance?.isPastePending!! && !AppState.isSearching)
                                {
                                    MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible = instance?.pendingPaths?.size!! != File(instance?.pathList!![instance?.pathList?.lastIndex!!]).listFiles()?.size && instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.rename)?.isVisible = instance?.pendingPaths?.size == 1
                                    MainActivity.instance?.menu?.findItem(R.id.create_archive)?.isVisible = instance?.pendingPaths?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = false
                                    MainActivity.instance?.menu?.findItem(R.id.hidden)?.isVisible = instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible = instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible = instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = instance?.filesList?.size!! > 0
                                    MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = instance?.filesList?.size!! > 0
                                }
                            }
                            else MessageToast(MainActivity.instance!!, MainActivity.instance?.getString(R.string.folder_not_found)!!)
                        }
                        else if(file.isFile) openFile(file.absolutePath, files = instance?.visibleFiles)
                    }
                }
                else if(AppState.homePath == "/images")
                {
                    // Clearing selectedPaths here and again in openFile leaves only the list
                    // rebuilt from the paths argument below.
                    FileTypes.selectedPaths.clear()
                    ImagesActivity.instance?.finish()
                    // Position indexes searchList when it has entries and otherwise the category
                    // list, so the adapter must show the same list in the same order. The cleared
                    // list is refilled by openFile from the list passed as paths.
                    if(FileTypes.searchList.isEmpty()) openFile(FileTypes.imagesPath[position], paths = FileTypes.imagesPath)
                    else openFile(FileTypes.searchList[position], paths = FileTypes.searchList)
                }
                else if(AppState.homePath == "/videos")
                {
                    // This follows the same sequence as images, with clipboardPaths as the
                    // neighbour list and VideoViewerActivity as the viewer that is closed first.
                    FileTypes.clipboardPaths.clear()
                    VideoViewerActivity.instance?.finish()
                    if(FileTypes.searchList.isEmpty()) openFile(FileTypes.videosPath[position], paths = FileTypes.videosPath)
                    else openFile(FileTypes.searchList[position], paths = FileTypes.searchList)
                }
                else if(AppState.homePath == "/audio")
                {
                    // This follows the same sequence for audio, with cutPaths as the neighbour
                    // list and AudioPlayerActivity as the player that is closed first.
                    FileTypes.cutPaths.clear()
                    AudioPlayerActivity.instance?.finish()
                    if(FileTypes.searchList.isEmpty()) openFile(FileTypes.audioPath[position], paths = FileTypes.audioPath)
                    else openFile(FileTypes.searchList[position], paths = FileTypes.searchList)
                }
                else if(AppState.homePath == "/documents")
                {
                    // Only an index that is out of range gets the unknown_error toast here. Any
                    // other exception falls through to the outer catch and its own toast.
                    try
                    {
                        // No neighbour list is passed. If a document opens as an image, video or
                        // audio file, its neighbour list stays empty and its index keeps its
                        // previous value.
                        if(FileTypes.searchList.isEmpty()) openFile(FileTypes.docPath[position])
                        else openFile(FileTypes.searchList[position])
                    }
                    catch(e: IndexOutOfBoundsException)
                    {
                        MessageToast(MainActivity.instance!!, MainActivity.instance?.getString(R.string.unknown_error)!!)
                    }
                }
                else if(AppState.homePath == "/archives")
                {
                    // Archives are opened without a neighbour list. A zip or aab path reaches the
                    // archive dialog and an apk path reaches the install dialog in openFile.
                    if(FileTypes.searchList.isEmpty()) openFile(FileTypes.archivePath[position])
                    else openFile(FileTypes.searchList[position])
                }
                else if(AppState.homePath == "/apk")
                {
                    if(FileTypes.searchList.isEmpty()) openFile(FileTypes.apkPathList[position])
                    else openFile(FileTypes.searchList[position])
                }
                else if(AppState.homePath == "/recent_files")
                {
                    try
                    {
                        // Recent files pass their list as neighbours, so a recent image opens
                        // among the other recent images in the order of that list.
                        if(FileTypes.searchList.isEmpty()) openFile(FileTypes.recentFilesPath[position], paths = FileTypes.recentFilesPath)
                        else openFile(FileTypes.searchList[position], paths = FileTypes.searchList)
                    }
                    catch(e: Exception)
                    {
                        // Any failure shows its own message, or the exception's text when the
                        // message is null, instead of reaching the outer catch.
                        MessageToast(MainActivity.instance!!, e.message ?: e.toString())
                    }
                }
                else if(AppState.isFavoritesView)
                {
                    if(FileTypes.searchList.isEmpty())
                    {
                        // The list is read once, so the same list serves both as the source of the
                        // tapped path and as the neighbour list.
                        val favList = instance?.favList
                        openFile(favList!![position], paths = favList)
                    }
                    else openFile(FileTypes.searchList[position], paths = FileTypes.searchList)
                }
                else if(AppState.homePath == "/home")
                {
                    // Home positions are fixed. 0 is Downloads, 1 is Bluetooth, 2 to 10 start
                    // category tasks, 11 is favorites, 12 is the storage root and 13 is the
                    // current path. The home list must keep this order. Any other position only
                    // hides settings.
                    if(position == 0)
                    {
                        // Clearing pathList starts navigation from the new root. Setting homePath
                        // to a real directory, which is outside the special list, sends later taps
                        // to the folder branch.
                        instance?.pathList?.clear()
                        AppState.homePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                        // The "is_list_view" setting defaults to false, so a missing setting gives
                        // the grid.
                        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
                        {
                            MainActivity.instance?.recView?.layoutManager = LinearLayoutManager(MainActivity.instance!!, LinearLayoutManager.VERTICAL, false)
                            // In list mode the grid_view item is shown, and in grid mode the
                            // list_view item is shown, so the menu always offers the layout not in
                            // use.
                            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = true
                        }
                        else
                        {
                            MainActivity.instance?.recView?.let {
                                val columns: Int
                                // The column count comes from the screen density. For example, a
                                // density of 1.0 gives 3 columns, 1.5 gives 4 and 3.0 gives 5.
                                val density: Double = MainActivity.instance!!.resources.displayMetrics.density.toDouble()
                                columns = when(density)
                                {
                                    in 0.00..1.44 -> 3

                                    in 1.45..1.94 -> 4

                                    else -> 5
                                }
                                it.layoutManager = GridLayoutManager(MainActivity.instance!!, columns)
                            }
                            MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = true
                        }
                        // A new adapter replaces the current one, built from loadDownloadsFiles. A
                        // null result throws at `!!` and ends in the outer toast.
                        MainActivity.instance?.recAdapter = FilesAdapter(MainActivity.instance?.loadDownloadsFiles()!!)
                        MainActivity.instance?.toolbar?.title = MainActivity.instance?.getString(R.string.downloads)!!
                        // Stable ids are set before the adapter is attached, because RecyclerView
                        // throws IllegalStateException when setHasStableIds is called on an
                        // adapter that already has observers.
                        MainActivity.instance?.recAdapter?.setHasStableIds(true)
                        MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                        // The toolbar menu refresh runs on the main thread after the new adapter
                        // is attached.
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) { MainActivity.instance?.toolbarMenuUpdater() }
                        // In the branches shown, isClipboard is set only for the Downloads and
                        // Bluetooth entries.
                        AppState.isClipboard = true
                    }
                    else if(position == 1)
                    {
                        instance?.pathList?.clear()
                        // The Bluetooth folder is a fixed child of the external storage root.
                        // homePath is set to it before the listing loads.
                        AppState.homePath = "${Environment.getExternalStorageDirectory().absolutePath}/Bluetooth"
                        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
                        {
                            MainActivity.instance?.recView?.layoutManager = LinearLayoutManager(MainActivity.instance!!, LinearLayoutManager.VERTICAL, false)
                            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = true
                        }
                        else
                        {
                            MainActivity.instance?.recView?.let {
                                val columns: Int
                                val density: Double = MainActivity.instance!!.resources.displayMetrics.density.toDouble()
                                columns = when(density)
                                {
                                    in 0.00..1.44 -> 3

                                    in 1.45..1.94 -> 4

                                    else -> 5
                                }
                                it.layoutManager = GridLayoutManager(MainActivity.instance!!, columns)
                            }
                            MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = true
                        }
                        MainActivity.instance?.recAdapter = FilesAdapter(MainActivity.instance?.loadBluetoothFiles()!!)
                        MainActivity.instance?.toolbar?.title = MainActivity.instance!!.getString(R.string.bluetooth)
                        MainActivity.instance?.recAdapter?.setHasStableIds(true)
                        MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) { MainActivity.instance?.toolbarMenuUpdater() }
                        AppState.isClipboard = true
                    }
                    else if(position == 2)
                    {
                        // The task object is not kept, so everything it does starts from its
                        // constructor. Positions 2 to 10 do not touch pathList or homePath here.
                        GetImagesTask(false, camera = true)
                        // The back arrow is white under DarkTheme and black under any other theme.
                        // Each category position from 2 to 10 repeats this step.
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 3)
                    {
                        // This is the same image task with screenshots set instead of camera.
                        GetImagesTask(false, screenshots = true)
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 4)
                    {
                        // Without flags, the image task uses its default arguments.
                        GetImagesTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 5)
                    {
                        // Positions 5 to 10 each start one task and set the same back arrow. Only
                        // the task class differs.
                        GetVideosTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 6)
                    {
                        GetAudioTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 7)
                    {
                        GetDocumentsTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 8)
                    {
                        GetArchiveTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 9)
                    {
                        GetAPKTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 10)
                    {
                        GetRecentFilesTask()
                        MainActivity.instance?.toolbar?.navigationIcon  = MainActivity.instance?.getDrawable(if(MainActivity.instance?.themeId == R.style.DarkTheme) R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp)
                    }
                    else if(position == 11)
                    {
                        // Favorites start from an empty pathList. The "/fav" path is in the
                        // special list, so later taps skip the folder branch.
                        instance?.pathList?.clear()
                        AppState.homePath = "/fav"
                        // With isFavoritesView set, later taps on this listing go through the favList
                        // branch above instead of the folder branch.
                        AppState.isFavoritesView = true
                        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
                        {
                            MainActivity.instance?.recView?.layoutManager = LinearLayoutManager(MainActivity.instance!!, LinearLayoutManager.VERTICAL, false)
                            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = true
                        }
                        else
                        {
                            MainActivity.instance?.recView?.let {
                                val columns: Int
                                val density: Double = MainActivity.instance!!.resources.displayMetrics.density.toDouble()
                                columns = when(density)
                                {
                                    in 0.00..1.44 -> 3

                                    in 1.45..1.94 -> 4

                                    else -> 5
                                }
                                it.layoutManager = GridLayoutManager(MainActivity.instance!!, columns)
                            }
                            MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = true
                        }
                        // loadFavorites supplies the adapter list, and favList is read from the
                        // adapter in the favorites branch above.
                        MainActivity.instance?.recAdapter = FilesAdapter(MainActivity.instance?.loadFavorites()!!)
                        MainActivity.instance?.toolbar?.title = MainActivity.instance?.getString(R.string.favorites)!!
                        MainActivity.instance?.recAdapter?.setHasStableIds(true)
                        MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) { MainActivity.instance?.toolbarMenuUpdater() }
                    }
                    else if(position == 12)
                    {
                        instance?.pathList?.clear()
                        // homePath becomes the external storage root, which is also the directory
                        // passed to loadSdCardFiles below.
                        AppState.homePath = Environment.getExternalStorageDirectory().absolutePath
                        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
                        {
                            MainActivity.instance?.recView?.layoutManager = LinearLayoutManager(MainActivity.instance!!, LinearLayoutManager.VERTICAL, false)
                            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = true
                        }
                        else
                        {
                            MainActivity.instance?.recView?.let {
                                val columns: Int
                                val density: Double = MainActivity.instance!!.resources.displayMetrics.density.toDouble()
                                columns = when(density)
                                {
                                    in 0.00..1.44 -> 3

                                    in 1.45..1.94 -> 4

                                    else -> 5
                                }
                                it.layoutManager = GridLayoutManager(MainActivity.instance!!, columns)
                            }
                            MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = true
                        }
                        MainActivity.instance?.recAdapter = FilesAdapter(MainActivity.instance?.loadSdCardFiles(File(Environment.getExternalStorageDirectory().absolutePath))!!)
                        MainActivity.instance?.toolbar?.title = MainActivity.instance?.getString(R.string.sdcard)!!
                        MainActivity.instance?.recAdapter?.setHasStableIds(true)
                        MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) { MainActivity.instance?.toolbarMenuUpdater() }
                    }
                    else if(position == 13)
                    {
                        instance?.pathList?.clear()
                        // The memory card view starts at AppState.currentPath, and the same value
                        // is passed to loadMemoryCardFiles below.
                        AppState.homePath = AppState.currentPath
                        if(MainActivity.instance?.settings?.getBoolean("is_list_view", false) == true)
                        {
                            MainActivity.instance?.recView?.layoutManager = LinearLayoutManager(MainActivity.instance!!, LinearLayoutManager.VERTICAL, false)
                            MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = true
                        }
                        else
                        {
                            MainActivity.instance?.recView?.let {
                                val columns: Int
                                val density: Double = MainActivity.instance!!.resources.displayMetrics.density.toDouble()
                                columns = when(density)
                                {
                                    in 0.00..1.44 -> 3

                                    in 1.45..1.94 -> 4

                                    else -> 5
                                }
                                it.layoutManager = GridLayoutManager(MainActivity.instance!!, columns)
                            }
                            MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = true
                        }
                        MainActivity.instance?.recAdapter = FilesAdapter(MainActivity.instance?.loadMemoryCardFiles(File(AppState.currentPath))!!)
                        MainActivity.instance?.toolbar?.title = MainActivity.instance?.getString(R.string.memory_card)!!
                        MainActivity.instance?.recAdapter?.setHasStableIds(true)
                        MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                        // Only the memory card entry sets isMemoryCard among the home positions
                        // shown.
                        AppState.isMemoryCard = true
                        // The memory card item now offers the other storage, as it does once it has opened the card
                        MainActivity.instance?.menu?.findItem(R.id.microsd_menu)?.title = MainActivity.instance?.getString(R.string.sdcard)
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) { MainActivity.instance?.toolbarMenuUpdater() }
                    }
                    // Settings are hidden after any /home tap, including positions that match no
                    // entry above.
                    MainActivity.instance?.menu?.findItem(R.id.settings)?.isVisible = false
                }
            }
            else
            {
                // Selection mode: a tap toggles the checkbox instead of opening the item
                val isAllSelected: Boolean? = instance?.isAllSelected
                // Clearing both flags before the toggle means the checkbox listener treats this as
                // a single item change.
                instance?.isSelectingAll = false
                instance?.isAllSelected = false
                // Setting isChecked runs the checkbox's change listener synchronously, so that
                // listener sees isAllSelected as false and isSelectingAll as false. Only isAllSelected
                // is restored afterwards; isSelectingAll stays false.
                itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = !itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked
                // If the adapter instance is null, the saved value is null and `!!` throws after
                // the checkbox has already toggled. The outer catch then shows a toast.
                instance?.isAllSelected = isAllSelected!!
            }
        }
        catch(e: Exception)
        {
            // The toast uses the item view's own context, so it still appears when
            // MainActivity.instance is null.
            MessageToast(itemView.context, e.message ?: e.toString())
        }
    }

    /** Opens the file in the matching viewer or application; for images, videos and audio it also
     * collects the neighbouring files of that kind and remembers the position of the opened one */
    private fun openFile(path: String, files: List<File>? = null, paths: List<String>? = null)
    {
        // A path that no longer exists shows the file_not_found toast and starts nothing.
        if(File(path).exists())
        {
            // Only ActivityNotFoundException is caught here. Other failures, such as FileProvider
            // rejecting the path, go back to the caller's catch.
            try
            {
                // Nothing is opened while a paste is pending.
                if(!MainActivity.instance?.isPastePending!!)
                {
                    // The extension is lowercased for matching, so "NOTES.TXT" matches "txt". The
                    // empty string in the list sends files without an extension, such as "README",
                    // to the text editor.
                    val extension = File(path).extension.lowercase()
                    if(extension in listOf("txt", "ini", "htm", "html", "xml", "", "kt", "cpp", "cs", "java", "json", "swift", "js"))
                    {
                        // Any open editor is finished before the new intent, and the path is also
                        // sent as the "text" extra next to the content URI.
                        TextEditorActivity.currentInstance?.finish()
                        itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "text/*")
                            .putExtra("text", path)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    }
                    else if(extension in FileTypes.excelExtensions)
                    {
                        // This and the Word and PowerPoint branches send a fixed MIME type with
                        // read and write grants and no extra. Any app that is registered for that
                        // type can handle them.
                        itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "application/vnd.ms-excel")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    }
                    else if(extension == "docx" || extension == "doc" || extension == "docm")
                    {
                        itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "application/msword")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    }
                    else if(extension == "ppt" || extension == "pptx")
                    {
                        itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "application/vnd.ms-powerpoint")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    }
                    else
                    {
                        // APK files get a dialog with three choices: install, unpack or open as a
                        // zip.
                        if(extension == "apk")
                        {
                            val alertDialog = MaterialAlertDialogBuilder(itemView.context)
                            alertDialog.setMessage(itemView.context.getString(R.string.apk_message, File(path).name))
                            alertDialog.setNeutralButton(itemView.context.getString(R.string.install)) { _, _ ->
                                MainActivity.instance?.pendingApkPath = path
                                // pendingApkPath is stored before the request, so it is already
                                // set when the permission result arrives. Request code 1 is what
                                // identifies that result. Below Android M, install starts at once.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) MainActivity.instance?.requestPermissions(arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), 1)
                                else ApkInstallLauncher(path)
                            }
                            // The dialog builder, this holder and the path are handed to
                            // ArchiveUnpackClickListener for the unpack choice.
                            alertDialog.setNegativeButton(itemView.context.getString(R.string.unzipping_), ArchiveUnpackClickListener(alertDialog, this, path))
                            // Opening sends the APK as application/zip with a read grant only and
                            // the path in the "zip" extra.
                            alertDialog.setPositiveButton(itemView.context.getString(R.string.open)) { _, _ ->
                                MainActivity.instance?.startActivity(Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "application/zip")
                                    .putExtra("zip", path)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                            }
                            alertDialog.show()
                        }
                        else if(extension in FileTypes.imageExtensions)
                        {
                            FileTypes.selectedPaths.clear()
                            when
                            {
                                // When both lists are given, the File list wins because the when
                                // statement stops at its first match. If neither is given, the
                                // list stays empty.
                                files != null -> files.forEach { if(it.extension.lowercase() in FileTypes.imageExtensions) FileTypes.selectedPaths.add(it.absolutePath) }

                                paths != null -> paths.forEach { if(File(it).extension.lowercase() in FileTypes.imageExtensions) FileTypes.selectedPaths.add(it) }
                            }
                            // The index of the opened image among its neighbours is found here.
                            // For example, [a.jpg, b.txt, c.png] opening c.png gives selectedPaths
                            // [a.jpg, c.png] and index 1. If the path is missing, imageIndex keeps
                            // its previous value.
                            val lastIndex = FileTypes.selectedPaths.lastIndex
                            if(lastIndex >= 0)
                            {
                                for(i in 0..lastIndex)
                                {
                                    if(FileTypes.selectedPaths[i] == path)
                                    {
                                        AppState.imageIndex = i!!
                                        break
                                    }
                                }
                            }
                            // Any open image viewer is finished before the new one starts, so the
                            // viewer starts fresh from selectedPaths and imageIndex.
                            ImagesActivity.instance?.finish()
                            itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                                .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "image/*")
                                .putExtra("image", path)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        }
                        else if(extension in FileTypes.videoExtensions)
                        {
                            // This mirrors the image branch with clipboardPaths and videoIndex. If
                            // the path is not found, videoIndex keeps its previous value.
                            FileTypes.clipboardPaths.clear()
                            when
                            {
                                files != null -> files.forEach { if(it.extension.lowercase() in FileTypes.videoExtensions) FileTypes.clipboardPaths.add(it.absolutePath) }

                                paths != null -> paths.forEach { if(File(it).extension.lowercase() in FileTypes.videoExtensions) FileTypes.clipboardPaths.add(it) }
                            }
                            val lastIndex = FileTypes.clipboardPaths.lastIndex
                            if(lastIndex >= 0)
                            {
                                for(i in 0..lastIndex)
                                {
                                    if(FileTypes.clipboardPaths[i] == path)
                                    {
                                        AppState.videoIndex = i
                                        break
                                    }
                                }
                            }
                            VideoViewerActivity.instance?.finish()
                            itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                                .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "video/*")
                                .putExtra("video", path)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        }
                        else if(extension in FileTypes.audioExtensions)
                        {
                            // This mirrors the image branch with cutPaths and audioIndex, and any
                            // open player is finished before the new one starts.
                            FileTypes.cutPaths.clear()
                            when
                            {
                                files != null -> files.forEach { if(it.extension.lowercase() in FileTypes.audioExtensions) FileTypes.cutPaths.add(it.absolutePath) }

                                paths != null -> paths.forEach { if(File(it).extension.lowercase() in FileTypes.audioExtensions) FileTypes.cutPaths.add(it) }
                            }
                            val lastIndex = FileTypes.cutPaths.lastIndex
                            if(lastIndex >= 0)
                            {
                                for(i in 0..lastIndex)
                                {
                                    if(FileTypes.cutPaths[i] == path)
                                    {
                                        AppState.audioIndex = i
                                        break
                                    }
                                }
                            }
                            AudioPlayerActivity.instance?.finish()
                            itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                                .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "audio/*")
                                .putExtra("audio", path)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        }
                        else if(extension == "zip" || extension == "aab") ArchiveChecker().showUnzipDialog(path)
                        else
                        {
                            itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                                .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "application/${File(path).extension}")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                        }
                    }
                }
            }
            catch(e: ActivityNotFoundException)
            {
                itemView.context.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!, MainActivity.instance?.packageName!!, File(path)), "*/*")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
        else MessageToast(MainActivity.instance!!, MainActivity.instance?.getString(R.string.file_not_found)!!)
    }
}

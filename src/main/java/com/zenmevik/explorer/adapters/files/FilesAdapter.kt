/*
 * Drives the file explorer's main RecyclerView, showing the current folder, a category list chosen
 * by AppState.homePath, the favourites, or a set of search results. onCreateViewHolder does the
 * per-screen work: it registers this adapter and its settings with MainActivity, lists and sorts
 * the folder at the end of pathList into visibleFiles, copies any pending clipboard state into
 * starredPaths, turns pull-to-refresh on or off, and sets the toolbar subtitle from getSubtitle.
 * Row drawing goes to FileRowBinder. update refills filesList with the names in a folder on the
 * main thread and reattaches the adapter, and setSearchResults swaps in a copied search list the
 * same way. mainActivity must be set by onCreateViewHolder or update before onViewRecycled or
 * setSearchResults runs.
 */
package com.zenmevik.explorer.adapters.files

import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.ConcurrentModificationException

/**
 * filesList holds bare file names, as update fills it. While searchList is non-null, the item
 * count comes from searchList instead of filesList.
 */
class FilesAdapter(val filesList: MutableList<String>, 
        var searchList: MutableList<String>? = null) : RecyclerView.Adapter<CheckedViewHolder>()
{
    lateinit var mainActivity: MainActivity
    /**
     * Stack of folder paths; its last entry is the folder being listed and counted in getSubtitle.
     */
    @JvmField val pathList = mutableListOf<String>()
    fun getPathList() = pathList
    /**
     * Seeded with AppState.homePath by onCreateViewHolder when empty.
     */
    val pathHistory = mutableListOf<String>()
    /**
     * Takes FileTypes.cutPaths when a cut is pending and starredPaths is being filled.
     */
    val extraPaths = mutableListOf<String>()
    /**
     * Pull-to-refresh stays off while this list holds anything outside search and favourites.
     */
    val pendingPaths = mutableListOf<String>()
    val cachedPaths = mutableListOf<String>()
    /**
     * Filled once from FileTypes.copiedPaths while a copy, cut or clipboard paste is pending;
     * copyList reads the same list.
     */
    val starredPaths = mutableListOf<String>()
    val starredNames = mutableListOf<String>()
	/**
	 * Seeded from filesList the first time the favourites view is built while it is empty; its
	 * size gives the "/fav" subtitle count.
	 */
	@JvmField val favList = mutableListOf<String>()
    fun getFavList() = favList
    /**
     * If any one of these four selection flags is true, getSubtitle returns an empty string and
     * onCreateViewHolder leaves the subtitle alone.
     */
    @JvmField var isSelectMode = false
    @JvmField var isSelectingAll = false
    @JvmField var isAllSelected = false
    @JvmField var isSelectionMode = false
	@JvmField var selectedPosition = -1
    fun setSelectMode(value: Boolean) { isSelectMode = value }
    fun setSelectingAll(value: Boolean) { isSelectingAll = value }
    fun setAllSelected(value: Boolean) { isAllSelected = value }
    fun setSelectionMode(value: Boolean) { isSelectionMode = value }
    fun setSelectedPosition(value: Int) { selectedPosition = value }
    lateinit var pref: SharedPreferences
    lateinit var filesArrayList: Array<File>
    lateinit var holder: CheckedViewHolder
    lateinit var itemView: View
    /**
     * Cleared and rebuilt on each onCreateViewHolder call from the sorted folder listing or from
     * the search paths.
     */
    val visibleFiles = mutableListOf<File>()
    /** Set off (null) while CheckedItemSelector recomputes the selection size, on (true) after. */
    var listener: Boolean? = null
    /** The paste sources and the destination folder stack, as UnzipTo names them. */
    val copyList: MutableList<String> get() = starredPaths
    val destPaths: MutableList<String> get() = pathList
    /** True while search results are listed in a folder or in the favourites. */
    val isSearchResult: Boolean
        get() = searchList != null || (AppState.isFavoritesView && FileTypes.searchList.isNotEmpty())
    /** While true, going back keeps the current toolbar title of the storage roots. */
    var isTitleFixed = false

    companion object
    {
        // Null until the first view holder is created, then points at the adapter that created it.
        @JvmField var instance: FilesAdapter? = null
        fun getInstance() = instance
    }

    /**
     * Newest first by File.lastModified, which gives 0 for a missing path, so such paths sort
     * last; used for FileTypes.recentFilesPath.
     */
    private class ModifiedFirstStringComparator : Comparator<String> 
    {
        override fun compare(info1: String, info2: String) =
            File(info2).lastModified().compareTo(File(info1).lastModified())
    }

    /**
     * Same newest-first order, used for FileTypes.renamedPaths when that list is non-empty.
     */
    private class ModifiedFirstStringSortComparator : Comparator<String>
    {
        override fun compare(info1: String, info2: String) =
            File(info2).lastModified().compareTo(File(info1).lastModified())
    }

    /**
     * Compares names without the extension, ignoring case: "a.txt" and "B.jpg" compare "a" with
     * "B", so "a.txt" comes first.
     */
    private class NameAscComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info1.nameWithoutExtension.compareTo(info2.nameWithoutExtension, ignoreCase = true)
    }

    private class NameDescComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info2.nameWithoutExtension.compareTo(info1.nameWithoutExtension, ignoreCase = true)
    }

    /**
     * Oldest modification time first; DateDescComparator below is the reverse.
     */
    private class DateAscComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info1.lastModified().compareTo(info2.lastModified())
    }

    private class DateDescComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info2.lastModified().compareTo(info1.lastModified())
    }

    private class SizeAscComparator: Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info1.length().compareTo(info2.length())
    }

    private class SizeDescComparator: Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
                info2.length().compareTo(info1.length())
    }

    /**
     * The comparison is case-sensitive, and a file with no extension has an empty one, so it sorts
     * before any file with an extension in ascending order.
     */
    private class ExtensionAscComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
                info1.extension.compareTo(info2.extension)
    }

    private class ExtensionDescComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info2.extension.compareTo(info1.extension)
    }

    /**
     * Boolean compares false before true; swapping the operands puts directories first. The array
     * sort keeps equal elements in order, so the earlier sort still holds within directories and
     * within files.
     */
    private class DirectoriesFirstComparator : Comparator<File>
    {
        override fun compare(info1: File, info2: File) =
            info2.isDirectory.compareTo(info1.isDirectory)
    }

    /**
     * Builds the toolbar subtitle. Category screens count the entries of their FileTypes list or
     * of favList, "/home" shows nothing, and any other homePath counts the entries of the current
     * folder.
     */
    private fun getSubtitle(): String
    {
        mainActivity = MainActivity.instance!!
        return if (!isSelectMode
            && !isSelectionMode && !isSelectingAll && !isAllSelected)
        {
            // For example, homePath "/images" with 12 entries in FileTypes.imagesPath gives
            // files_count formatted with 12, while an empty list gives "".
            when (AppState.homePath)
            {
                "/images" -> if (FileTypes.imagesPath.isNotEmpty())
                    mainActivity.getString(R.string.files_count,
                        FileTypes.imagesPath.size)
                else ""
				"/fav" -> if (favList.isNotEmpty())
                    mainActivity.getString(R.string.files_count,
                        favList.size)
                else ""
                "/documents" -> if (FileTypes.docPath.isNotEmpty())
                    mainActivity.getString(R.string.files_count,
                        FileTypes.docPath.size)
                else ""
                "/audio" -> if (FileTypes.audioPath.isNotEmpty())
                    mainActivity.getString(R.string.files_count,
                        FileTypes.audioPath.size)
                else ""
                "/videos" -> if (FileTypes.videosPath.isNotEmpty())
                    mainActivity.getString(R.string.files_count,
                        FileTypes.videosPath.size)
                else ""
                "/archives" -> if (FileTypes.archivePath.isNotEmpty())
                    mainActivity.getString(R.string.files_count, FileTypes.archivePath.size)
                else ""
                "/recent_files" -> if (FileTypes.recentFilesPath.isNotEmpty())
                    mainActivity.getString(R.string.files_count, FileTypes.recentFilesPath.size)
                else ""
				"/apk" -> if (FileTypes.apkPathList.isNotEmpty())
                    mainActivity.getString(R.string.files_count,
                        FileTypes.apkPathList.size) 
				else ""
                "/home" -> ""
                else ->
                {
                    var files = 0
                    var directories = 0
                    // A null or empty listing leaves both counts at zero, so the subtitle becomes
                    // "".
                    if (File(pathList[pathList.lastIndex]).listFiles()?.isNotEmpty() ?: false)
                    {
                        File(pathList[pathList.lastIndex]).listFiles()!!.forEach {
                            when
                            {
                                // Hidden entries count only when is_show_hidden_files is on. For
                                // example, a folder with three files, one of them hidden, and two
                                // directories gives 2 files and 2 directories while the setting is
                                // off.
                                pref.getBoolean("is_show_hidden_files", false) ->
                                    if (it.isDirectory) directories++ else files++
                                else -> if (!it.isHidden)
                                    if (it.isDirectory) directories++ else files++
                            }
                        }
                    }
                    if (files > 0 || directories > 0) mainActivity.getString(
                        R.string.files_directories_count,
                        files, directories
                    ) else ""
                }
            }
        } else ""
    }

    /**
     * getItemViewType returns the position, so no two positions share a view type and a holder is
     * made for each new position. This setup therefore runs again for each holder that is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
    CheckedViewHolder
    {
        instance = this@FilesAdapter
        mainActivity = MainActivity.instance!!
        mainActivity.recAdapter = this@FilesAdapter
        pref = mainActivity.settings
        // "/home" is always shown as a grid; other screens use the list layout only when
        // is_list_view is on.
        itemView = if(AppState.homePath != "/home") 
        {
            val layoutId = if (!pref.getBoolean("is_list_view", false)) R.layout.recycler_view_item_grid else R.layout.recycler_view_item
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        } else
        {
            LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_item_grid, parent, false)
        }
		
        // One Glide request manager is created from the first inflated item's context and then
        // reused for later image loads.
        if (mainActivity.glideManager == null)
            mainActivity.glideManager = Glide.with(itemView.context)

        visibleFiles.clear()
        try
        {
            // Any homePath that is not one of these fixed category keys is treated as a real
            // folder path.
            if (AppState.homePath != "/home"
                && AppState.homePath != "/images"
                && AppState.homePath != "/videos"
                && AppState.homePath != "/audio"
                && AppState.homePath != "/documents"
                && AppState.homePath != "/archives"
				&& AppState.homePath != "/apk"
                && AppState.homePath != "/recent_files"
				&& AppState.homePath != "/fav")
            {
                // Seeding both stacks with homePath keeps pathList.lastIndex valid on the first
                // listing.
                if (pathList.size == 0)
                    pathList.add(AppState.homePath)

                if (pathHistory.isEmpty())
                    pathHistory.add(AppState.homePath)

                val path = pathList[pathList.lastIndex]
                // listFiles() returns null for a path that is not a readable directory, so the
                // folder then lists as empty.
                filesArrayList = File(path).listFiles() ?: arrayOf()
                // sort_mode values 0 to 7 pick one of the comparators above; any other value
                // leaves the order that listFiles returned.
                when (mainActivity.settings.getInt("sort_mode", 0))
                {
                    0 -> filesArrayList.sortWith(NameAscComparator())
                    1 -> filesArrayList.sortWith(NameDescComparator())
                    2 -> filesArrayList.sortWith(DateAscComparator())
                    3 -> filesArrayList.sortWith(DateDescComparator())
                    4 -> filesArrayList.sortWith(SizeAscComparator())
                    5 -> filesArrayList.sortWith(SizeDescComparator())
                    6 -> filesArrayList.sortWith(ExtensionAscComparator())
                    7 -> filesArrayList.sortWith(ExtensionDescComparator())
                }
				
                // Applied after the chosen sort, so directories lead and each group keeps the
                // chosen order.
                if(mainActivity.settings.getBoolean("is_first_directory", false)) 
                {
                    filesArrayList.sortWith(DirectoriesFirstComparator())
                }

                if (searchList == null)
                {
					// Each file is added at most once: every file when hidden files are shown,
					// otherwise only the files that are not hidden.
					filesArrayList.forEach { file ->
						if(!mainActivity.settings.getBoolean("is_show_hidden_files", false) && !file.isHidden)
						{  
							visibleFiles.add(file)
						}

						if(mainActivity.settings.getBoolean("is_show_hidden_files", false)) 
						{
							visibleFiles.add(file)
						}
					}

                    if (FileTypes.copiedPaths.isNotEmpty()
                        && (mainActivity.isCopyPending || mainActivity.isCutPending || AppState.isClipboard))
                    {
                        // Filling only while starredPaths is empty keeps repeated
                        // onCreateViewHolder calls from adding the clipboard paths again.
                        if (starredPaths.isEmpty())
                        {
                            starredPaths.addAll(FileTypes.copiedPaths)
                            starredNames.addAll(FileTypes.copiedNames)
                            if (mainActivity.isCutPending)
                                extraPaths.addAll(FileTypes.cutPaths)
                        }
                    }
                } else
                {
                    // Search results turn off pull-to-refresh, and their full paths become the
                    // visible files without sorting.
                    mainActivity.refreshLayout.isEnabled = false
					searchList?.forEach { visibleFiles.add(File(it)) }
                }
            } else
            {
                if (AppState.homePath == "/recent_files")
                {
                    // Recent files are ordered newest first, but once any paths have been renamed,
                    // that list is sorted instead.
                    if (FileTypes.renamedPaths.isEmpty())
                        FileTypes.recentFilesPath.sortWith(ModifiedFirstStringComparator())
                    else FileTypes.renamedPaths.sortWith(ModifiedFirstStringSortComparator())
                } else if (AppState.isFavoritesView)
                {
					if (favList.isEmpty()) 
					{
						if (filesList.isNotEmpty()) 
						{
							favList.addAll(filesList)
						}
					}
					FileActions().sortList(favList)
					
                    // In favourites, pull-to-refresh is allowed only while the search view is
                    // closed and no selection flag is set.
                    mainActivity.refreshLayout.isEnabled =
                        !mainActivity.searchView.isSearchOpen && !isSelectingAll
                            && !isSelectionMode && !isAllSelected
                }
				
            }
            // This runs for category screens as well as folders, not only for the folder branch
            // above.
            if (searchList == null && !AppState.isFavoritesView)
                mainActivity.refreshLayout.isEnabled = pendingPaths.isEmpty() && !isSelectionMode
        } catch (e: ConcurrentModificationException)
        {
            // The listing changed while it was read; the subtitle is still refreshed below
        } finally
        {
            // Kept in finally so the subtitle is refreshed even when the listing threw. It is
            // skipped during a search, in any selection state, and while filesList is empty.
            if (searchList == null
                && !isSelectionMode && !isSelectMode
                && !isSelectingAll && !isAllSelected
                && !AppState.multiSelect
                && filesList.isNotEmpty()
            )
            {
                mainActivity.toolbar.subtitle = getSubtitle()
            }
        }
        // The field is overwritten each time, so it always refers to the most recently created
        // holder.
        holder = CheckedViewHolder(itemView)
        return holder
    }

    override fun onBindViewHolder(holder: CheckedViewHolder, position: Int)
    {
        // Drawing a row is handed to FileRowBinder with this holder and its position.
        FileRowBinder(holder, position)
    }

    override fun onViewRecycled(holder: CheckedViewHolder)
    {
        // The pending Glide load is cancelled before the drawable is cleared, so a late image
        // cannot land on a recycled row.
        mainActivity.glideManager?.clear(holder.itemView.findViewById<ImageView>(R.id.imageView1))
        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(null)
        super.onViewRecycled(holder)
    }

    /**
     * The results are copied into a new list, so later changes to filesSearchList do not reach the
     * adapter. Reattaching the adapter after the next layout pass makes RecyclerView rebuild every
     * row from searchList.
     */
    fun setSearchResults(filesSearchList: MutableList<String>)
    {
        searchList = null
        searchList = mutableListOf()
        searchList?.addAll(filesSearchList)
        mainActivity.recView.post {
            // Stable ids cannot be changed while the adapter has registered observers
            try
            {
                mainActivity.recAdapter.setHasStableIds(true)
            } catch (e: IllegalStateException) { }
            mainActivity.recView.adapter = mainActivity.recAdapter
        }
    }

    /**
     * A non-null searchList decides the count even when it is empty, giving 0 rows; otherwise
     * filesList decides.
     */
    override fun getItemCount() =
        if (searchList == null) filesList.size else if (searchList!!.isNotEmpty())
            searchList!!.size else 0

    override fun getItemViewType(position: Int) =
        position

    /**
     * Ids equal positions, so an id follows a position rather than a file.
     */
    override fun getItemId(position: Int) =
        position.toLong()

    /**
     * When given a folder, the adapter lists it and redraws; when called with null, it only
     * redraws the data it already holds.
     */
    fun update(file: File? = null)
    {
        mainActivity = MainActivity.instance!!
        if (file != null)
        {
            // Emptied and refilled together on the main thread; an unreadable folder empties it here.
            val files = file.listFiles()
            // An unreadable folder gives a null listing, so the list is emptied at once and
            // nothing is relaunched.
            if (files == null) filesList.clear()
            if(files != null) 
            {
                // The listing is built on the main thread that reads it. View and menu changes go through
                // withContext(Main) or recView.post.
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // Main.immediate runs this block straight away when the caller is already on
                    // the main thread, so the listing is rebuilt before update returns in that
                    // case.
                    filesList.clear()
                    files.forEach {
                        // Uses the same hidden-file rule as onCreateViewHolder, but stores only
                        // names.
                        if (!pref.getBoolean("is_show_hidden_files", false) && !it.isHidden)
                            filesList.add(it.name)
                        if (pref.getBoolean("is_show_hidden_files", false))
                            filesList.add(it.name)
                    }

                    // Leaving a search drops searchList so the item count falls back to filesList.
                    // Renamed paths are kept while AppState.isConfirmDelete is set.
                    if (searchList != null)
                    {
                        searchList = null
                        if (!AppState.isConfirmDelete)
                            FileTypes.renamedPaths.clear()

                        withContext(Dispatchers.Main)
                        {
                            mainActivity.searchView.closeSearch()
                            // Only the opposite layout toggle is shown, and only when the
                            // refreshed folder has at least one entry.
                            if (mainActivity.settings.getBoolean("is_list_view", false))
                            {
                                val gridViewItem = mainActivity.menu.findItem(R.id.grid_view)
                                gridViewItem.isVisible = mainActivity.recAdapter.filesList.size > 0
                            } else
                            {
                                val listViewItem = mainActivity.menu.findItem(R.id.list_view)
                                listViewItem.isVisible = mainActivity.recAdapter.filesList.size > 0
                            }

                            // Home shows again and search-in-subfolders hides now that search is
                            // closed.
                            val homeItem = mainActivity.menu.findItem(R.id.home)
                            homeItem.isVisible = true

                            val searchInSubFoldersItem = mainActivity.menu.findItem(R.id.search_in_subfolders)
                            searchInSubFoldersItem.isVisible = false
                        }
                    }

                    // The adapter is reattached, during a pull-to-refresh too, so that every row is
                    // made anew (sorted, hidden files left out) from the folder as listed now.
                    if (!mainActivity.refreshLayout.isRefreshing)
                    {
                        mainActivity.recView.post {
                            mainActivity.recView.adapter = mainActivity.recAdapter
                        }
                    }
                    else
                    {
                        mainActivity.recView.post {
							mainActivity.recView.adapter = mainActivity.recAdapter
                        }
                    }

                    // An empty folder hides the subtitle after the next layout pass.
                    if (filesList.size == 0)
                    {
                        mainActivity.recView.post { mainActivity.toolbar.setShowSubtitle(false) }
                    }

                    // The back arrow is set only when none is present, white in dark mode and
                    // black otherwise.
                    if (mainActivity.toolbar.navigationIcon == null)
                    {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity)
                        withContext(Dispatchers.Main)
                        {
                            mainActivity.toolbar.navigationIcon = when
                            {
                                preferences.getBoolean("is_dark_mode", false) -> {
                                    mainActivity.getDrawable(R.drawable.ic_arrow_back_white_24dp)
                                }

                                else -> {
                                    mainActivity.getDrawable(R.drawable.ic_arrow_back_black_24dp)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // With no folder given, the adapter is reattached when no refresh is running.
            if (!mainActivity.refreshLayout.isRefreshing)
            {
                mainActivity.recView.post {
					mainActivity.recView.adapter = mainActivity.recAdapter
				}
            }
            else
            {
                // During a pull-to-refresh the existing adapter stays attached and only rebinds
                // its rows.
                mainActivity.recView.post { notifyDataSetChanged() }
            }

            // The same subtitle and back-arrow handling as the folder branch runs here, but
            // directly on the calling thread.
            if (filesList.size == 0)
            {
                mainActivity.recView.post { mainActivity.toolbar.setShowSubtitle(false) }
            }

            if (mainActivity.toolbar.navigationIcon == null)
            {
                val preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity)
                mainActivity.toolbar.navigationIcon = when
                {
                    preferences.getBoolean("is_dark_mode", false) ->
                        mainActivity.getDrawable(R.drawable.ic_arrow_back_white_24dp)
                    else ->
                        mainActivity.getDrawable(R.drawable.ic_arrow_back_black_24dp)
                }
            }
        }
    }
}

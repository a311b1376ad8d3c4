/*
 * Runs the explorer's main screen: it builds the home tiles, shows folder contents through a
 * FilesAdapter in a RecyclerView, and routes toolbar items, the floating button and back presses
 * to the selection, clipboard, favourites, search and media-scan tasks. Shared state lives partly
 * here (paste flags, documentFile, selection byte counts) and partly in AppState and
 * FilesAdapter.instance, which both the menu handlers and the tasks read and write. onCreate must
 * run first, since it sets the companion instance and appContext that sdCardRoot and other classes
 * rely on. Memory-card writes go through a DocumentFile tree that an activity result for request
 * codes 3 to 6 stores, persists and hands to the waiting delete, unzip or rename. Copy, cut and
 * unzip check free space on a background coroutine, then return to the main thread for dialogs and
 * the task itself.
 */
package com.zenmevik.explorer.activities.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.RequestManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenmevik.explorer.ApkInstallLauncher
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.MainApp
import com.zenmevik.explorer.FileTypes.copiedNames
import com.zenmevik.explorer.FileTypes.copiedPaths
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.PropertiesLoader
import com.zenmevik.explorer.R
import com.zenmevik.explorer.ShareHelper
import com.zenmevik.explorer.activities.SettingsActivity
import com.zenmevik.explorer.adapters.files.finishSelectAll
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.adapters.files.SelectionMenuUpdater
import com.zenmevik.explorer.adapters.files.ToolbarMenuUpdater
import com.zenmevik.explorer.adapters.files.updateInternalStorageMenu
import com.zenmevik.explorer.adapters.files.updateMenuState
import com.zenmevik.explorer.adapters.files.FavoritesMenuUpdater
import com.zenmevik.explorer.favorites.Favorite
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import com.zenmevik.explorer.tasks.ClearCache
import com.zenmevik.explorer.tasks.CopyFilesTask
import com.zenmevik.explorer.tasks.CutFilesTask
import com.zenmevik.explorer.tasks.DeleteTask
import com.zenmevik.explorer.tasks.GetDocumentsTask
import com.zenmevik.explorer.tasks.GetVideosTask
import com.zenmevik.explorer.tasks.SearchTask
import com.zenmevik.explorer.tasks.UnzipTo
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.views.CenteredToolbar
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import searchoverlay.SearchOverlayView

/**
 * Implements the FAB, back-press and refresh interfaces so other classes can drive this screen
 * through them; it is also reached directly through the companion instance.
 */
class MainActivity : AppCompatActivity(), FloatingActionButtonInterface, MainBackPressedInterface,
    RefreshInterface {

    /**
     * Process-wide handles: other classes reach the running activity and the application context
     * through this object rather than through a passed reference.
     */
    companion object {
        /**
         * Assigned at the start of onCreate; the three getters below all return this same field,
         * so each stays null until the first onCreate.
         */
        @JvmField var instance: MainActivity? = null
        fun getInstance() = instance
        fun getActivity() = instance
        fun currentActivity() = instance
        /** Title of an opened archive; shown again when leaving selection inside it. */
        var rootTitle: String = ""
        /**
         * Set in onCreate before prepareHome runs; calling hasSdCard or sdCardRoot before that
         * throws, because a lateinit property is read uninitialised.
         */
        lateinit var appContext: Context

        /** True when a removable memory card is mounted. */
        fun hasSdCard(): Boolean = sdCardRoot() != null

        /** Root folder of the mounted memory card, e.g. "/storage/1A2B-3C4D", or null. */
        private fun sdCardRoot(): String? =
            ContextCompat.getExternalFilesDirs(appContext, null).drop(1)
                .firstOrNull { it != null && Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }
                ?.absolutePath?.substringBefore("/Android/")
    }

    /**
     * The property would generate a JVM getter named getMenu, which clashes with the explicit
     * getMenu below, so the generated getter is renamed. Assigned only in onCreateOptionsMenu;
     * handlers that touch it before the menu is inflated would throw.
     */
    @get:JvmName("menuValue")
    lateinit var menu: Menu
    fun getMenu() = menu
    lateinit var toolbar: CenteredToolbar
    lateinit var fab: FloatingActionButton
    lateinit var recAdapter: FilesAdapter
    /**
     * Alias of recAdapter: reading or writing it reads or replaces the same field. Replacing it
     * does not attach the new adapter to recView; the handlers below do that themselves.
     */
    var filesAdapter: FilesAdapter
        get() = recAdapter
        set(value) { recAdapter = value }
    /**
     * Read-only alias of recAdapter.
     */
    val fileAdapter get() = recAdapter
    lateinit var recView: RecyclerView
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var settings: SharedPreferences
    lateinit var searchView: SearchOverlayView
    /**
     * Chosen in onCreate from "is_dark_mode" and later used to pick the light or dark error icon
     * in the free-space dialogs.
     */
    var themeId = R.style.WhiteTheme
    var glideManager: RequestManager? = null
    /** Memory-card tree granted for the pending paste, delete or unzip. */
    var documentFile: DocumentFile? = null
    /** A copy or cut waits to be pasted. */
    var isPastePending = false
    /** The pending paste is a cut. */
    var isCutPending = false
    /** The pending paste is a copy. */
    var isCopyPending = false
    /**
     * Set when a selection starts from the menu, mirroring FilesAdapter.isSelectionMode.
     */
    var isSelectionMode = false
    var isBackPressedOnce = false
    /** APK waiting for the install permission (request code 1). */
    var pendingApkPath = ""
    /**
     * Selection totals shown by the properties dialog; this class only stores them through the
     * setters below and never computes them.
     */
    private var filesCount = 0
    private var foldersCount = 0
    private var filesBytes = 0L
    private var foldersBytes = 0L
    private var totalBytes = 0L
    /**
     * Replaced, not cleared, by prepareHome, so a list obtained earlier through getHomeList keeps
     * its old contents.
     */
    private var homeList = mutableListOf<String>()

    /**
     * Order matters: instance and appContext come first because prepareHome calls sdCardRoot;
     * setTheme comes before super.onCreate and setContentView so the views inflate with the chosen
     * theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        appContext = applicationContext
        settings = PreferenceManager.getDefaultSharedPreferences(this)
        themeId = if (settings.getBoolean("is_dark_mode", false)) R.style.DarkTheme else R.style.WhiteTheme
        setTheme(themeId)
        super.onCreate(savedInstanceState)
        // A stored "lang" wins; without one the app-wide current language is applied.
        LocaleHelper.setLocale(this, settings.getString("lang", null) ?: MainApp.currentLanguage)
        setContentView(R.layout.activity_main)

        // Settings import restarts the app with the memory-card tree it had stored
        if (intent.getBooleanExtra("is_import", false))
            // The tree URI is written before any storage work runs, so later memory-card actions
            // find it under "microsd".
            settings.edit().putString("microsd", intent.getStringExtra("microsd")).apply()
        // The start clears the image cache once it is larger than the chosen maximum
        if (settings.getBoolean("is_auto_clear_cache", true) && FileActions().folderSize(File(cacheDir, "image_manager_disk_cache"))
            > settings.getLong("maximum_cache_size", 104857600L)) ClearCache()

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { backPressed() }
        toolbar.title = getString(R.string.app_name)
        fab = findViewById(R.id.fab)
        fab.setOnClickListener { onFabClick() }
        fab.hide()
        refreshLayout = findViewById(R.id.swipe_refresh)
        recView = findViewById(R.id.recycler_main)
        searchView = findViewById(R.id.search_overlay)
        // Each submitted query starts a new SearchTask; nothing here cancels an earlier one.
        searchView.setOnQuerySubmitListener { query -> SearchTask(query) }

        // "/home" marks the home screen; the search item and toolbarMenuUpdater compare homePath
        // with fixed values like this one.
        AppState.homePath = "/home"
        prepareHome()
        // The home screen always starts as a grid, whatever "is_list_view" holds; only the
        // list/grid menu items switch the layout.
        recView.layoutManager = GridLayoutManager(this, spanCount())
        recAdapter = FilesAdapter(getHomeList())
        // Stable ids must be set before the adapter is attached to the RecyclerView, which is why
        // this comes before the assignment below.
        recAdapter.setHasStableIds(true)
        recView.adapter = recAdapter
        refresh(refreshLayout)
    }

    /**
     * Stores the menu for the other handlers, wires three items to their own listeners and
     * restores the check marks from settings with the same defaults togglePref uses.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        this.menu = menu
        menu.findItem(R.id.create_archive).setOnMenuItemClickListener(StorageCheckMenuListener(this))
        menu.findItem(R.id.rename).setOnMenuItemClickListener(RenameItemMenuListener)
        menu.findItem(R.id.sort_mode).setOnMenuItemClickListener(SortMenuListener)
        menu.findItem(R.id.hidden).isChecked = settings.getBoolean("is_show_hidden_files", false)
        menu.findItem(R.id.folders_first).isChecked = settings.getBoolean("is_first_directory", false)
        menu.findItem(R.id.show_extension).isChecked = settings.getBoolean("is_show_extension", true)
        menu.findItem(R.id.search_in_subfolders).isChecked = settings.getBoolean("is_search_in_subfolders", true)
        // The home screen shows only settings, as after going back home
        for (i in 0 until menu.size()) menu.getItem(i).isVisible = false
        menu.findItem(R.id.settings).isVisible = true
        return true
    }

    /**
     * Handles every toolbar item; the branches that open a location replace recAdapter and
     * re-attach it, the others change flags and item visibility on the current adapter. Returns
     * true for all listed ids.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.list_view, R.id.grid_view -> {
                // One branch serves both items; the tapped one becomes hidden and the other shown,
                // so only the opposite choice is offered.
                val isList = item.itemId == R.id.list_view
                settings.edit().putBoolean("is_list_view", isList).apply()
                recView.layoutManager = if (isList) LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                else GridLayoutManager(this, spanCount())
                // Re-attaching makes the adapter inflate the rows for the new layout
                recView.adapter = recAdapter
                menu.findItem(R.id.list_view).isVisible = !isList
                menu.findItem(R.id.grid_view).isVisible = isList
            }
            R.id.hidden -> togglePref(item, "is_show_hidden_files", false)
            R.id.folders_first -> togglePref(item, "is_first_directory", false)
            R.id.show_extension -> togglePref(item, "is_show_extension", true)
            // Unlike togglePref, this flips the item's check mark and saves it without reloading
            // the list, since it only affects the next search.
            R.id.search_in_subfolders -> {
                item.isChecked = !item.isChecked
                settings.edit().putBoolean("is_search_in_subfolders", item.isChecked).apply()
            }
            R.id.home -> {
                // Back from the first folder of a location leads home
                FilesAdapter.instance?.pathList?.run { while (size > 1) removeAt(lastIndex) }
                backPressed()
            }
            R.id.settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.search -> {
                searchView.showSearch()
                // Searching subfolders only makes sense inside a location, so the option stays
                // hidden on the home screen.
                if (AppState.homePath != "/home") menu.findItem(R.id.search_in_subfolders).isVisible = true
            }
            R.id.selection -> {
                // Enters manual selection: the view-switch and home items are hidden while
                // selecting, and the subtitle is hidden until selection ends.
                isSelectionMode = true
                recAdapter.isSelectionMode = true
                menu.findItem(R.id.selection).isVisible = false
                menu.findItem(R.id.cancel_select).isVisible = true
                menu.findItem(R.id.share).isVisible = true
                menu.findItem(R.id.list_view).isVisible = false
                menu.findItem(R.id.grid_view).isVisible = false
                menu.findItem(R.id.home).isVisible = false
                toolbar.setShowSubtitle(false)
                recAdapter.update()
            }
            R.id.selectAll -> {
                isSelectionMode = true
                // Both path lists are emptied before isSelectingAll is set, so finishSelectAll
                // fills them from scratch and earlier picks cannot appear twice.
                recAdapter.cachedPaths.clear()
                recAdapter.pendingPaths.clear()
                recAdapter.isSelectingAll = true
                recAdapter.isSelectionMode = true
                menu.findItem(R.id.cancel_select).isVisible = true
                menu.findItem(R.id.share).isVisible = true
                toolbar.setShowSubtitle(false)
                recAdapter.update()
                // finishSelectAll runs after update has been requested, on the main thread, since
                // it changes the menu and adapter.
                CoroutineScope(Dispatchers.Main).launch { finishSelectAll() }
            }
            R.id.cancel_select -> backPressed()
            R.id.cancel_copy -> {
                // Drops the clipboard and every paste flag, then clears the adapter's marks and
                // reloads the last opened folder so the marks disappear.
                copiedPaths.clear()
                copiedNames.clear()
                AppState.selectMode = false
                isPastePending = false
                isCopyPending = false
                isCutPending = false
                recAdapter.starredPaths.clear()
                recAdapter.starredNames.clear()
                recAdapter.extraPaths.clear()
                menu.findItem(R.id.cancel_copy).isVisible = false
                menu.findItem(R.id.create_folder).isVisible = false
                FilesAdapter.instance?.pathList?.lastOrNull()?.let { recAdapter.update(File(it)) }
                CoroutineScope(Dispatchers.Main).launch { toolbarMenuUpdater() }
            }
            R.id.create_folder -> showCreateFolderDialog()
            R.id.microsd_menu -> {
                // Opens the root of the storage the item names, as its home tile does; a waiting paste goes on there
                val card = item.title.toString() == getString(R.string.memory_card)
                AppState.homePath = if (card) AppState.currentPath else Environment.getExternalStorageDirectory().absolutePath
                AppState.isMemoryCard = card
                toolbar.title = item.title
                recAdapter = FilesAdapter(loadDirectory(AppState.homePath))
                recAdapter.setHasStableIds(true)
                recView.adapter = recAdapter
                // With a paste pending, the item is renamed to the other storage so the user can
                // still switch back to it; the menus are left as they are.
                if (isPastePending) item.title = getString(if (card) R.string.sdcard else R.string.memory_card)
                else CoroutineScope(Dispatchers.Main).launch { if (card) updateMenuState() else updateInternalStorageMenu() }
            }
            R.id.unpack_to -> copy()
            R.id.properties_menu -> showProperties()
            R.id.share -> ShareHelper(this).shareSelectedFiles()
            R.id.addToFavorites -> {
                // The selection is copied on the main thread before the background work, so later
                // changes to cachedPaths do not reach the loop.
                val paths = ArrayList(recAdapter.cachedPaths)
                CoroutineScope(Dispatchers.Default).launch {
                    val db = FavoritesDbHelper(this@MainActivity)
                    val saved = db.getFavorites().map { it.path }
                    // Paths are checked against the favourites read before the loop; each new
                    // favourite takes the file name as its title, so "/sd/A/b.txt" is stored as
                    // "b.txt".
                    for (path in paths) if (path !in saved) db.addFavorite(Favorite(File(path).name, path))
                    withContext(Dispatchers.Main) {
                        MessageToast(this@MainActivity, getString(R.string.files_fav_add_success))
                    }
                }
            }
            R.id.remove_from_favorites -> {
                val paths = ArrayList(recAdapter.cachedPaths)
                CoroutineScope(Dispatchers.Default).launch {
                    // The database work runs off the main thread; backPressed must run on the main
                    // thread, hence the switch.
                    removeFavorites(paths, FavoritesDbHelper(this@MainActivity), this@MainActivity)
                    // Leaving selection reloads the favourites list
                    withContext(Dispatchers.Main) { backPressed() }
                }
            }
            R.id.clear_fav -> {
                // The list is rebuilt from the now empty database, and the items that need
                // favourites are hidden.
                FavoritesDbHelper(this).clearFavorites()
                recAdapter = FilesAdapter(loadFavorites())
                recAdapter.setHasStableIds(true)
                recView.adapter = recAdapter
                for (id in intArrayOf(R.id.clear_fav, R.id.selection, R.id.selectAll, R.id.search, R.id.show_extension))
                    menu.findItem(id).isVisible = false
            }
            R.id.all_videos, R.id.camera_videos -> {
                item.isChecked = true
                // Both items check themselves and start a new scan; all_videos scans everything,
                // camera_videos only the camera folder.
                if (item.itemId == R.id.all_videos) GetVideosTask() else GetVideosTask(false, scanCamera = true)
            }
            R.id.all_doc, R.id.text_files, R.id.html_files, R.id.xml_files, R.id.word_files,
            R.id.excel_files, R.id.pdf_files, R.id.powerpoint_files -> {
                // Each document item checks itself and starts a GetDocumentsTask whose one include
                // flag selects the file type; all_doc passes no flags.
                item.isChecked = true
                when (item.itemId) {
                    R.id.all_doc -> GetDocumentsTask()
                    R.id.text_files -> GetDocumentsTask(false, includeText = true)
                    R.id.html_files -> GetDocumentsTask(false, includeWeb = true)
                    R.id.xml_files -> GetDocumentsTask(false, includeXml = true)
                    R.id.word_files -> GetDocumentsTask(false, includeWord = true)
                    R.id.excel_files -> GetDocumentsTask(false, includeSpreadsheets = true)
                    R.id.pdf_files -> GetDocumentsTask(false, includePdf = true)
                    R.id.powerpoint_files -> GetDocumentsTask(false, includePresentations = true)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = backPressed()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null || requestCode !in intArrayOf(3, 4, 5, 6)) return
        // The memory-card tree is kept for later runs, as the stored "microsd"/"flags" pair
        val rw = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        grantUriPermission(packageName, uri, rw)
        // Only the read and write bits the picker actually returned are persisted, so the grant
        // outlives the process.
        contentResolver.takePersistableUriPermission(uri, data.flags and rw)
        settings.edit().putString("microsd", uri.toString()).putInt("flags", data.flags).apply()
        // Built from the newly granted tree and kept in the field, so a later paste or cut uses it
        // as well.
        documentFile = DocumentFile.fromTreeUri(this, uri)
        when (requestCode) {
            3 -> DeleteTask(documentFile)
            // Unzip needs the free-space check first, which switches threads, so it runs in a
            // background coroutine.
            4 -> CoroutineScope(Dispatchers.Default).launch { checkSpaceAndUnzip(MyProgressDialog(), documentFile) }
            // 5: the rename on the memory card that FileActions.renameItem could not do directly
            5 -> CoroutineScope(Dispatchers.Default).launch {
                // A fresh ObjectRef is passed as the cursor that renameOnMemoryCard moves down the
                // tree.
                renameOnMemoryCard(Ref.ObjectRef(), documentFile)
                withContext(Dispatchers.Main) { backPressed() }
            }
            // 6: the cut goes on; the paste uses documentFile
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 always retries the APK saved in pendingApkPath, whatever grantResults
        // holds.
        if (requestCode == 1) ApkInstallLauncher(pendingApkPath)
    }

    /** FAB: paste when a copy, cut or archive unpack waits, delete after select-all, actions for a selection, else a new folder. */
    private fun onFabClick() {
        // Branch order sets priority: a pending paste wins over select-all, which wins over a
        // multi-selection; the folder dialog is the fallback.
        when {
            AppState.selectMode -> CoroutineScope(Dispatchers.Default).launch {
                // A cut checks space and moves; copied paths inside the app's own ".temp" folder
                // come from an opened archive, so they are unpacked instead of copied.
                if (isCutPending) checkFreeSpace(MyProgressDialog())
                else if (copiedPaths.any { "/$packageName/.temp/" in it }) withContext(Dispatchers.Main) { unzip() }
                else checkSpaceAndCopy(MyProgressDialog(), documentFile)
            }
            AppState.selectAll -> delete()
            AppState.multiSelect -> showActionMenu()
            else -> showCreateFolderDialog()
        }
    }

    private fun showCreateFolderDialog() {
        val view = layoutInflater.inflate(R.layout.new_folder_dialog, null)
        // The OK listener gets the inflated view so it can read the entered folder name.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.create_folder))
            .setView(view)
            .setPositiveButton(getString(android.R.string.ok), ConfirmViewClickListener(view))
            .setNegativeButton(getString(R.string.cancel), CancelClickListener)
            .show()
    }

    private fun showProperties() {
        val view = layoutInflater.inflate(R.layout.properties_dialog, null)
        // The loader fills the dialog's fields itself, so the dialog can be shown first and filled
        // afterwards.
        val loader = PropertiesLoader(
            view.findViewById(R.id.name_file), view.findViewById(R.id.parent_folder),
            view.findViewById(R.id.path), view.findViewById(R.id.last_modified), this, FileActions(),
            view.findViewById(R.id.size_file), view.findViewById(R.id.files_prop),
            view.findViewById(R.id.folders_prop), view.findViewById(R.id.type_file)
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.properties))
            .setView(view)
            .setPositiveButton(getString(android.R.string.ok), OkDismissListener)
            .show()
        // Loading runs in the background after the dialog is shown, since sizing folders may take
        // long.
        CoroutineScope(Dispatchers.Default).launch { loader.load() }
    }

    /**
     * Flips the stored value rather than the item's check mark, then reloads. Example:
     * "is_show_hidden_files" unset gives default false, so true is saved and the last opened
     * folder is listed again with hidden files.
     */
    private fun togglePref(item: MenuItem, key: String, default: Boolean) {
        val value = !settings.getBoolean(key, default)
        settings.edit().putBoolean(key, value).apply()
        item.isChecked = value
        val folder = FilesAdapter.instance?.pathList?.lastOrNull()
        // Without a path list the adapter reloads its current content.
        if (folder != null) recAdapter.update(File(folder)) else recAdapter.update()
    }

    /** Home grid: 3, 4 or 5 columns by screen density. */
    private fun spanCount(): Int {
        val density = resources.displayMetrics.density.toDouble()
        // Example: density 1.0 gives 3 columns, 1.5 gives 4, 3.0 gives 5; a value between the
        // ranges, such as 1.445, also falls to 5.
        return if (density >= 0.0 && density <= 1.44) 3 else if (density >= 1.45 && density <= 1.94) 4 else 5
    }

    /** Finds the memory card and builds the home tiles (Memory card only with a card), in the order FileItemHolder opens them. */
    fun prepareHome() {
        AppState.currentPath = sdCardRoot() ?: ""
        homeList = mutableListOf(
            getString(R.string.downloads), getString(R.string.bluetooth), getString(R.string.photos),
            getString(R.string.screenshots), getString(R.string.images), getString(R.string.videos),
            getString(R.string.music), getString(R.string.documents), getString(R.string.archives),
            getString(R.string.apk), getString(R.string.recent_files), getString(R.string.favorites),
            getString(R.string.sdcard), getString(R.string.memory_card)
        )
        // Removal is by label, so the list keeps its order without that tile.
        if (!hasSdCard()) homeList.remove(getString(R.string.memory_card))
    }

    fun getHomeList(): MutableList<String> = homeList

    /** Favourite paths from the database. */
    fun loadFavorites(): MutableList<String> =
        FavoritesDbHelper(this).getFavorites().map { it.path }.toMutableList()

    /**
     * Each loader returns bare names, not full paths, read from the given folder.
     */
    fun loadDownloadsFiles() =
        loadDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)

    fun loadBluetoothFiles() =
        loadDirectory(Environment.getExternalStorageDirectory().absolutePath + "/Bluetooth")

    fun loadSdCardFiles(dir: File) = loadDirectory(dir.absolutePath)

    fun loadMemoryCardFiles(dir: File) = loadDirectory(dir.absolutePath)

    /** Names in the folder, hidden ones only when they are shown, as FilesAdapter.update lists them. */
    fun loadDirectory(path: String): MutableList<String> {
        val showHidden = settings.getBoolean("is_show_hidden_files", false)
        return File(path).listFiles()?.filter { showHidden || !it.isHidden }?.map { it.name }
            ?.toMutableList() ?: mutableListOf()
    }

    /**
     * Favourites ("/fav") have their own menu updater; every other location uses the shared
     * toolbar updater.
     */
    suspend fun toolbarMenuUpdater() = if (AppState.homePath == "/fav") FavoritesMenuUpdater()() else ToolbarMenuUpdater.update()

    suspend fun updateSelectionMenu(pos: Int) = SelectionMenuUpdater.update(pos)

    /** A selection is made (properties of the selection rather than the open folder). */
    fun isFileSelected() = FilesAdapter.instance?.cachedPaths?.isNotEmpty() == true

    fun getFilesCount() = filesCount
    fun setFilesCount(count: Int) { filesCount = count }
    fun getFoldersCount() = foldersCount
    fun setFoldersCount(count: Int) { foldersCount = count }
    /** Bytes of the selected files. */
    fun getFilesBytes() = filesBytes
    fun setFilesBytes(bytes: Long) { filesBytes = bytes }
    /** Bytes of the selected folders. */
    fun getFoldersBytes() = foldersBytes
    fun setFoldersBytes(bytes: Long) { foldersBytes = bytes }
    /** Bytes of the whole selection. */
    fun getTotalBytes() = totalBytes
    fun setTotalBytes(bytes: Long) { totalBytes = bytes }

    /**
     * Finds the folder to rename through the granted tree. It walks up from the last selected path
     * to AppState.currentPath, saving each folder name, then walks down the tree in reverse.
     * Example: currentPath "/storage/X" and "/storage/X/A/B/C" give stack ["B", "A"], descent A
     * then B, and C is renamed.
     */
    private suspend fun renameOnMemoryCard(documentRef: Ref.ObjectRef<DocumentFile?>, rootDocument: DocumentFile?) {
            val cachedPath = FilesAdapter.getInstance()?.cachedPaths!![FilesAdapter.getInstance()?.cachedPaths?.lastIndex!!]
            val folderToRename = File(cachedPath).name

            val stack = ArrayList<String>()

            var path = cachedPath

            // The upward walk needs the selected path to lie under AppState.currentPath; above the
            // root, parent becomes null and the non-null assertion throws.
            if(path != "") {
                while (true) {
                    path = File(path).parent!!
                    if(path == AppState.currentPath)
                        break
                    stack.add(File(path).name)
                }
            }

            else {
                // Pushes only the parent folder's name, so "/x/A/B" gives stack ["A"] and
                // folderToRename "B".
                val parent = File(FilesAdapter.getInstance()?.cachedPaths!![FilesAdapter.getInstance()?.cachedPaths?.lastIndex!!]).parent!!
                stack.add(File(parent).name)
            }

            // спускаемся от корневого документа по собранным папкам в обратном порядке
            documentRef.element = rootDocument
            // If a folder name is not found, the cursor becomes null and stays null, so the rename
            // below is skipped without an error.
            for (index in stack.lastIndex downTo 0) {
                documentRef.element = documentRef.element?.findFile(stack[index])
            }

            documentRef.element?.findFile(folderToRename)
                ?.renameTo(FileActions.pendingNewFolderName!!)

        }

    /**
     * Shows a progress dialog, compares free space of the primary external storage with
     * FileActions.requiredFreeSpace, then starts the copy or shows an error dialog, with UI steps
     * always on the main thread.
     */
    private suspend fun checkSpaceAndCopy(progressDialog: MyProgressDialog, documentFile: DocumentFile?) {

        withContext(Dispatchers.Main) {
            progressDialog.show(this@MainActivity,getString(R.string.check_free_space))
        }

        val externalStorage = Environment.getExternalStorageDirectory()

        if(externalStorage.freeSpace >= FileActions.requiredFreeSpace) { // есть свободное место на внутреннем накопителе
            withContext(Dispatchers.Main) {
                progressDialog.dismissDialog()
                CopyFilesTask(documentFile).copy()  // копируем файлы
            }
        } else withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            MaterialAlertDialogBuilder(this@MainActivity)
                .apply {
                    // Only the two known themes get an icon; any other themeId leaves the dialog
                    // without one.
                    when(themeId) {
                        R.style.DarkTheme -> setIcon(getDrawable(R.drawable.ic_error_white_24dp))

                        R.style.WhiteTheme -> setIcon(getDrawable(R.drawable.ic_error_black_24dp))
                    }
                }
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.not_enough_storage))
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
        }
    }

    /**
     * This is the same check as checkSpaceAndCopy, but it unzips instead of copying.
     */
    private suspend fun checkSpaceAndUnzip(progressDialog: MyProgressDialog, documentFile: DocumentFile?) {

        withContext(Dispatchers.Main) {
            progressDialog.show(this@MainActivity,getString(R.string.check_free_space))
        }

        val externalStorage = Environment.getExternalStorageDirectory()

        // The primary external storage is measured here too, as in checkSpaceAndCopy.
        if(externalStorage.freeSpace >= FileActions.requiredFreeSpace) { // есть свободное место на внутреннем накопителе
            withContext(Dispatchers.Main) {
                progressDialog.dismissDialog()
                // UnzipTo receives the tree passed in, which is the activity's documentFile when
                // called from onActivityResult.
                UnzipTo(documentFile).unzip() // распаковываем файлы
            }
        } else withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            MaterialAlertDialogBuilder(this@MainActivity)
                .apply {
                    when(themeId) {
                        R.style.DarkTheme -> setIcon(getDrawable(R.drawable.ic_error_white_24dp))

                        R.style.WhiteTheme -> setIcon(getDrawable(R.drawable.ic_error_black_24dp))
                    }
                }
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.not_enough_storage))
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
        }
    }



	/**
	 * The same free-space check for a cut, but the task gets the activity's documentFile field
	 * instead of a parameter.
	 */
	private suspend fun checkFreeSpace(dialog: MyProgressDialog) {

		            
		withContext(Dispatchers.Main) {
		                
		dialog.show(this@MainActivity, getString(R.string.check_free_space))
            
		}
		                
		if(Environment.getExternalStorageDirectory().freeSpace >= FileActions.requiredFreeSpace) {
		                
		withContext(Dispatchers.Main) {
		                
		dialog.dismissDialog()
            
		// The cut runs on the main thread right after the progress dialog closes.
		CutFilesTask(documentFile).cut()
		                
            }
		               
		} else {
		                
		withContext(Dispatchers.Main) {
		                
		dialog.dismissDialog()
           
		val builder = MaterialAlertDialogBuilder(this@MainActivity)

		val theme = themeId
		                
		// Same icon choice as the other checks, written with if/else.
		if(theme == R.style.DarkTheme)
			builder.setIcon(getDrawable(R.drawable.ic_error_white_24dp))
                
		else if(theme == R.style.WhiteTheme)
			builder.setIcon(getDrawable(R.drawable.ic_error_black_24dp))
		                
		builder.setTitle(getString((R.string.error)))
			.setMessage(getString(R.string.not_enough_storage))
			.setPositiveButton(getString(android.R.string.ok),
                        
			DialogDismissListenerOne)
			.show()
            
		}
        
		}
    
	}

	/**
	 * Stateless listener that dismisses the clicked dialog; checkFreeSpace uses it for its OK
	 * button.
	 */
	private object DialogDismissListenerOne : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface?, which: Int) {

			dialog!!.dismiss()

		}

	}

	private object DialogDismissListenerTwo : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface?, which: Int) {

			dialog!!.dismiss()

		}

	}

	private object DialogDismissListenerThree : DialogInterface.OnClickListener {

		override fun onClick(dialog: DialogInterface?, which: Int) {

			dialog!!.dismiss()

		}

	}
}

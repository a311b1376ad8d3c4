/*
 * Shows a list of image paths in a swipeable full-screen pager and acts on the current page: add
 * to favorites, delete, show properties, set as wallpaper, share. onCreate and onNewIntent fill
 * FileTypes.selectedPaths, either from the in-app selection or from one incoming URI path, and
 * each action reads that list at viewPager.currentItem. A delete removes the path from the list
 * first. Paths under primary external storage are deleted through File; other paths need a
 * document-tree grant, from the system picker (result in onActivityResult, request code 0) or a
 * saved "microsd" tree URI. refreshPager then rebuilds the pager and reloads whatever section the
 * main screen shows.
 */
package com.zenmevik.explorer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MainApp
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MimeTypeResolver
import com.zenmevik.explorer.Month
import com.zenmevik.explorer.ShareHelper
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.favorites.Favorite
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import com.zenmevik.explorer.gallery.ImagePagerAdapter
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.tasks.GetImagesTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import java.io.File
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen pager over the shared list in FileTypes.selectedPaths; deleting here edits that
 * list, and the main screen's file list is refreshed to match.
 */
class ImagesActivity: AppCompatActivity() {

    /**
     * Assigned in onCreate before any menu action can run; every action uses its currentItem as
     * the index into FileTypes.selectedPaths.
     */
    private lateinit var viewPager: ViewPager
    /**
     * Read before super.onCreate so the theme can be chosen; below N it also stores the picked SD
     * card tree URI under "microsd" and the grant flags under "flags".
     */
    private lateinit var preferences: SharedPreferences

    /**
     * The path waiting on an SD card delete. It is set before the access request starts and read
     * back in onActivityResult, because the result arrives in a later callback with no path
     * attached.
     */
    private var pendingPath: String? = null

    // Where pendingPath stood in the list, so an SD card delete that does not happen can put it back.
    private var pendingIndex = 0

    /**
     * Taken once when the activity is constructed and may be null; refreshPager checks it before
     * updating the main file list.
     */
    private val fileAdapter = FilesAdapter.getInstance()
    
    companion object {
        // Set in onCreate and cleared in onDestroy, so instance is null whenever no
        // ImagesActivity is alive.
        var instance: ImagesActivity? = null
    }

    /**
     * The theme has to be set before super.onCreate so the window is built with it; dark mode
     * picks FullScreenTheme, otherwise FullScreenWhiteTheme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        if (preferences.getBoolean("is_dark_mode", false))
            setTheme(R.style.FullScreenTheme)
        else setTheme(R.style.FullScreenWhiteTheme)
        super.onCreate(savedInstanceState)

        // A saved "lang" preference takes precedence; MainApp.currentLanguage is only the fallback
        // when none is stored.
        val lang = preferences.getString("lang", null) ?:
            MainApp.currentLanguage
        LocaleHelper.setLocale(this, lang)

        // Translucent status and navigation bars let the image draw behind both bars; the action
        // bar gets a semi-transparent black (ARGB alpha 0x66) background to match.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        setContentView(R.layout.viewpager)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0.0f
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color
            .parseColor("#66000000")))
        val intentUri = intent.data
        
        instance = this
        viewPager = findViewById(R.id.viewPager1)

        // An "image" extra marks an in-app launch: the pager shows the already selected paths and
        // opens at the index kept in AppState.imageIndex.
        if(intent.getStringExtra("image") != null) {
            viewPager.adapter = ImagePagerAdapter(this,
                FileTypes.selectedPaths)
            viewPager.currentItem = AppState.imageIndex
        } else if(intentUri != null) {
            val imageMimeType = intent.type
            if(FileTypes.imageMimeTypes.contains(imageMimeType)) {
                FileTypes.selectedPaths.clear()
                // When the URI has no path, the error dialog is shown, the list stays empty and
                // the pager below is built over that empty list.
                if(intentUri.path != null)
                    FileTypes.selectedPaths.add(intentUri.path!!)
                else MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.unknown_error)
                    .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                        finish()
                    }.show()
                viewPager.adapter = ImagePagerAdapter(this, FileTypes
                    .selectedPaths)
            }
        } else MaterialAlertDialogBuilder(this)
            .setTitle(R.string.unknown_error)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                finish()
            }.show()

        // The "n/total" title is written from onPageScrolled, which receives a 0-based position:
        // position 2 in a list of 5 shows "3/5".
        viewPager.addOnPageChangeListener(object:
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int,
                                        positionOffset: Float,
                                        positionOffsetPixels: Int) {
                title = "${position + 1}/${FileTypes.selectedPaths.size}"
            }
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.images_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Mirrors the URI branch of onCreate for an activity that is already running. setIntent is
     * needed because addToFavorites and setAsWallpaper read the activity's intent later. An intent
     * without data gets the error dialog, even one carrying the "image" extra.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val intentUri = intent?.data
        if(intentUri != null) {
            val imageMimeType = intent?.type
            if(FileTypes.imageMimeTypes.contains(imageMimeType)) {
                FileTypes.selectedPaths.clear()
                if(intentUri.path != null)
                    FileTypes.selectedPaths.add(intentUri.path!!)
                else MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.unknown_error)
                    .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                        finish()
                    }.show()
                viewPager.adapter = ImagePagerAdapter(this, FileTypes.selectedPaths)
            }
        } else MaterialAlertDialogBuilder(this).setTitle(R.string.unknown_error)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                finish()
            }.show()
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            
            R.id.addToFavorites -> {
                // The "image" extra is preferred when present, even if the user has swiped to
                // another page. Otherwise the URI path is used, and the !! throws if the intent
                // has no data.
                val imagePath = intent.getStringExtra("image")
                if(imagePath != null) addToFavorites(imagePath)
                else addToFavorites(intent.data?.path!!)
            }

            R.id.deleteImage -> MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.delete_image))
                .setPositiveButton(getString(R.string.yes)) {_, _ ->
                    if(FileTypes.selectedPaths.isNotEmpty())
                        // The check stops an index lookup on an empty list, which happens when the
                        // incoming URI had no path.
                        deleteImage(FileTypes.selectedPaths[viewPager.currentItem])
                }.setNegativeButton(getString(R.string.no)) { di, _ ->
                    di.dismiss()
                }
                .show()

            R.id.prop_images -> showImageProperties()

            R.id.set_wallpaper -> setAsWallpaper(this)

            R.id.share_image -> {
                // The path is handed to ShareHelper through AppState.sharedImagePath, because
                // shareImage takes no argument.
                AppState.sharedImagePath = FileTypes
                    .selectedPaths[viewPager.currentItem]
                ShareHelper(this).shareImage()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called before the menu is shown. The properties entry stays visible only when the current
     * path names an existing file, so any path File cannot find on disk hides it.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if(menu != null) {
            val propItem = menu.findItem(R.id.prop_images)
            if(propItem != null) {
                val visible = (FileTypes.selectedPaths.isNotEmpty() && File
                    (FileTypes.selectedPaths[viewPager.currentItem]).exists())
                propItem.isVisible = visible
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The lookup and insert run on Dispatchers.Default, off the main thread; only the final toast
     * switches back to Main. The success toast appears even when the path was already a favorite
     * and nothing was added.
     */
    private fun addToFavorites(imagePath: String) {
        val favoritesDbHelper =
            FavoritesDbHelper(this)
        MessageToast(this,
            getString(R.string.adding_to_favorites))
        CoroutineScope(Dispatchers.Default).launch {
            
            val favList = FavoritesDbHelper(this@ImagesActivity).getFavorites()
            var isInFav = false
            // Each pass builds a new helper and reloads the whole favorites list before comparing
            // paths; the loop stops at the first match.
            for(i in favList.indices)  {
                if(FavoritesDbHelper(this@ImagesActivity).getFavorites()[i].path == imagePath) {
                    isInFav = true
                    break
                }
            }
            if(!isInFav) {
                val fileName = File(imagePath).name
                favoritesDbHelper.addFavorite(
                    Favorite(fileName, imagePath))
            }
            withContext(Dispatchers.Main) {
                MessageToast(this@ImagesActivity,
                    getString(R.string.files_fav_add_success))
            }
        }
    }

    /**
     * Runs after a delete has already removed the path from FileTypes.selectedPaths, and moves the
     * pager back one page. currentItem 3 gives imageIndex 2, the image before the deleted one;
     * currentItem 0 gives 0, which is now the image that followed it.
     */
    private fun refreshPager() {
        val mainActivity = MainActivity.getInstance()
        if(viewPager.currentItem + 1 > 1)
            AppState.imageIndex = viewPager.currentItem - 1
        else if(viewPager.currentItem + 1 == 1)
            AppState.imageIndex = 0
        // The flag becomes true only when the list is empty and the activity finishes; it is then
        // passed to the reload tasks as showProgress.
        var finishImagesActivity = false
        if(FileTypes.selectedPaths.isNotEmpty()) {
            viewPager.adapter = ImagePagerAdapter(this, FileTypes
                .selectedPaths)
            viewPager.currentItem = AppState.imageIndex
        }
        else  {
            finishImagesActivity = true
            finish()
        }
        if(mainActivity != null) {
            val homePath = AppState.homePath

            // Any homePath outside these virtual sections is treated as a real folder. The adapter
            // is reloaded from the last entry of its path list, the folder currently open.
            if(homePath !in listOf("/home", "/images", "/videos",
                    "/audio", "/documents", "/archives",
                    "/apk", "/recent_files", "/fav")) {
                if(fileAdapter != null)
                    fileAdapter.update(File(fileAdapter
                        .getPathList()[fileAdapter.getPathList().size - 1]))
            }
            else if(homePath == "/images") {
                if(AppState.isAllImages)
                    GetImagesTask(showProgress = finishImagesActivity)
                else if(AppState.isCameraImages)
                    GetImagesTask(scanRecursively = false, camera = true,
                        showProgress = finishImagesActivity)
                else if(AppState.isScreenshots)
                    GetImagesTask(scanRecursively = false, screenshots = true,
                        showProgress = finishImagesActivity)
            }
            else if(homePath == "/recent_files")
                GetRecentFilesTask(showProgress = finishImagesActivity)
            else if(AppState.isFavoritesView) {
                FilesAdapter.getInstance()?.getPathList()?.clear()
                AppState.homePath = "/fav"
                AppState.isFavoritesView = true
                mainActivity.recAdapter = FilesAdapter(mainActivity.loadFavorites())
                mainActivity.toolbar.title = mainActivity.getString(R.string.favorites)
                mainActivity.recAdapter.setHasStableIds(true)
                mainActivity.recView.adapter = mainActivity.recAdapter
                // After a 50 ms delay on the main thread, the main menu is set for the new
                // adapter. The grid or list toggle is picked by "is_list_view", and search, clear,
                // selection, select-all and extension entries show only when there is at least one
                // favorite.
                CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                    delay(50)
                    if(mainActivity.settings
                            .getBoolean("is_list_view", false))
                        mainActivity.menu
                            .findItem(R.id.grid_view).isVisible =
                            mainActivity
                                .recAdapter.favList.size > 0
                    else mainActivity.menu
                        .findItem(R.id.list_view).isVisible =
                        mainActivity.recAdapter
                            .getFavList().size > 0
                    mainActivity.menu.findItem(R.id.search).isVisible =
                        mainActivity.recAdapter.favList.size > 0
                    mainActivity.menu.findItem(R.id.home).isVisible = true
                    mainActivity.menu.findItem(R.id.clear_fav).isVisible =
                        mainActivity.recAdapter.favList.size > 0
                    mainActivity.menu.findItem(R.id.selection).isVisible =
                        mainActivity.recAdapter.favList.size > 0
                    mainActivity.menu.findItem(R.id.selectAll).isVisible =
                        mainActivity.recAdapter.favList.size > 0
                    mainActivity.menu.findItem(R.id.show_extension).isVisible =
                        mainActivity.recAdapter.favList.size > 0
                }
            }
        }
    }

    /**
     * The path is removed before any deletion so the rebuilt pager no longer shows it;
     * pendingIndex lets the SD card branches put it back in the same slot. Only paths that start
     * with the primary external storage directory take the direct File branch.
     */
    private fun deleteImage(path: String) {
        pendingIndex = FileTypes.selectedPaths.indexOf(path)
        FileTypes.selectedPaths.remove(path)
        if(path.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
            try {
                File(path).deleteRecursively()
            } catch(e: IOException) {
                MessageToast(this, getString(R.string.delete_error))
            }
            refreshPager()
        } else deleteFromSdCard(path)
    }

    private fun deleteFromSdCard(path: String) {
        // A path outside the card, as a shared content URI gives, has no document to walk to, so
        // the image stays.
        val sdCardPath = findSdCardPath()
        if(sdCardPath.isEmpty() || !path.startsWith(sdCardPath + File.separator)) {
            FileTypes.selectedPaths.add(pendingIndex, path)
            MessageToast(this, getString(R.string.delete_error))
            return
        }
        // On N and later the grant is requested per volume, through the StorageVolume of the card
        // found by findSdCardPath.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pendingPath = path
            val storageVolume = (getSystemService(Context.STORAGE_SERVICE)
                    as StorageManager).getStorageVolume(File(findSdCardPath()))
            // From Q on the system refuses createAccessIntent's request at once, so the volume's
            // own tree picker asks instead. With no volume found nothing is asked, and the image stays.
            val accessIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) storageVolume?.createOpenDocumentTreeIntent()
                else storageVolume?.createAccessIntent(null)
            // The result comes back to onActivityResult with request code 0, which deletes
            // pendingPath when the grant succeeds.
            if(accessIntent != null) startActivityForResult(accessIntent, 0)
            else {
                FileTypes.selectedPaths.add(pendingIndex, path)
                MessageToast(this, getString(R.string.delete_error))
            }
        } else {
            // The result of the access dialog below deletes this path too.
            pendingPath = path
            // Below N, an empty "microsd" preference means no tree has been granted yet, so the
            // dialog asks for one and this call deletes nothing.
            if(preferences.getString("microsd", null) == null)
                FileActions().showMicroSdAccessDialog(0, this)
            else {
                // The saved tree URI is reused, and its permission is taken again before the walk
                // down to the file.
                val microSdPathUri = preferences.getString("microsd", null)
                val uri = Uri.parse(microSdPathUri)
                var documentFile = DocumentFile.fromTreeUri(this, uri)
                grantUriPermission(
                    packageName,
                    Uri.parse(microSdPathUri),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                contentResolver.takePersistableUriPermission(
                    Uri.parse(microSdPathUri),
                    preferences.getInt("flags", -1) and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                val file = File(path)
                val fileName = file.name
                var parentPath = ""
                // A file that sits directly in the card root is looked up in the tree root, with
                // no folder walk.
                if(File(path).parent != findSdCardPath()) {
                    // Collect the folder names up to the SD card root, then descend into them from the tree root
                    run {
                        val folderNames =
                            ArrayList<String>()
                        // Walks up one parent at a time until the card root. For
                        // <card>/DCIM/Camera/x.jpg, folderNames fills as [Camera, DCIM], and the
                        // reversed loop descends DCIM, then Camera.
                        while(true) {
                            parentPath = if(parentPath == "")
                                File(path).parent!!
                            else File(parentPath).parent!!
                            if(parentPath == findSdCardPath()) break
                            folderNames.add(File(parentPath).name)
                        }
                        folderNames.indices.reversed().forEach { index ->
                            documentFile = documentFile?.findFile(folderNames[index])
                        }
                    }
                }
                // If any folder or the file itself is missing from the tree, the chain yields null
                // and nothing is deleted, with no message.
                documentFile?.findFile(fileName)
                    ?.delete()
            }
            // The pager is refreshed whether or not the document delete succeeded; the path was
            // already removed from the list in deleteImage.
            refreshPager()
        }
    }

    /**
     * Returns the card mount path, or "" when none is found, which callers read as "no card". From
     * M on it takes the first entry under /storage whose name contains a hyphen, in listFiles
     * order; the !! throws if /storage cannot be listed. Below M it returns the first existing
     * path from a fixed list of candidate mount points.
     */
    private fun findSdCardPath(): String {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val list = File("/storage").listFiles()!!
            for(path in list) {
                if(path.name.contains("-", true))
                    return path.absolutePath
            }
        } else {
            listOf(
                File("/storage/sdcard1"),
                File("/storage/extsdcard"),
                File("/storage/sdcard0/external_sdcard"),
                File("/mnt/extsdcard"),
                File("/mnt/sdcard/external_sd"),
                File("/mnt/external_sd"),
                File("/mnt/media_rw/sdcard1"),
                File("/removable/microsd"),
                File("/mnt/emmc"),
                File("/storage/external_SD"),
                File("/storage/ext_sd"),
                File("/storage/removable/sdcard1"),
                File("/data/sdext"),
                File("/data/sdext2"),
                File("/data/sdext3"),
                File("/data/sdext4")
            ).forEach { path ->
                if(path.exists())
                    return path.absolutePath
            }
        }
        return ""
    }

    /**
     * Fills a dialog for the current page. Each TextView already holds its label from the layout,
     * and the value is appended after it.
     */
    private fun showImageProperties() {
        var imageHeight: Int
        var imageWidth: Int
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val defaultWidth = metrics.widthPixels
        val defaultHeight = metrics.heightPixels
        val alertDialogBuilder
                = MaterialAlertDialogBuilder(this)
        val dialogView
                = LayoutInflater.from(this)
            .inflate(R.layout.image_properties, null)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setPositiveButton(
            getString(android.R.string.ok)
        ) { dialog, _ ->
            dialog.dismiss()
        }
        val imageName
                = dialogView.findViewById<TextView>(R.id.image_name)
        val imageParent
                = dialogView.findViewById<TextView>(R.id.image_parent)
        val imagePath
                = dialogView.findViewById<TextView>(R.id.imagePath)
        val imageLastModif
                = dialogView.findViewById<TextView>(R.id.image_last_modif)
        val imageDateCreate
                = dialogView.findViewById<TextView>(R.id.image_date_create)
        val imageSize
                = dialogView.findViewById<TextView>(R.id.image_size)
        val image_height
                = dialogView.findViewById<TextView>(R.id.image_height)
        val image_width
                = dialogView.findViewById<TextView>(R.id.image_width)
        val type_image
                = dialogView.findViewById<TextView>(R.id.type_image)
        val imgPath
                = FileTypes.selectedPaths[viewPager.currentItem]
        val file
                = File(imgPath)
        imageName.text = "${imageName.text} ${file.name}"
        imageParent.text = "${imageParent.text} ${file.parent}"
        imagePath.text = "${imagePath.text} ${file.path}"
        // java.util.Date's deprecated getters are used: date is the day of month, month is 0-based
        // and matched against Month ordinals, and year counts from 1900, hence the +1900.
        val date
                = Date(file.lastModified())
        imageLastModif.text = "${imageLastModif.text} ${date.date}"
        when(date.month) {
            Month.January.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.january)}"
            Month.February.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.february)}"
            Month.March.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.march)}"
            Month.April.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.april)}"
            Month.May.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.may)}"
            Month.June.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.june)}"
            Month.Jule.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.jule)}"
            Month.August.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.august)}"
            Month.September.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.september)}"
            Month.October.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.october)}"
            Month.November.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.november)}"
            Month.December.ordinal ->
                imageLastModif.text = "${imageLastModif.text} ${getString(R.string.december)}"
        }
        imageLastModif.text = "${imageLastModif.text} ${date.year + 1900}"
        // Values 0 to 9 get a leading zero: hour 7 becomes "07:" and hour 14 stays "14:"; minutes
        // and seconds follow the same rule.
        if(date.hours < 0 || 9 < date.hours) {
            imageLastModif.text = "${imageLastModif.text} ${date.hours}:"
        } else imageLastModif.text = "${imageLastModif.text} 0${date.hours}:"
        if(date.minutes < 0 || 9 < date.minutes) {
            imageLastModif.text = "${imageLastModif.text}${date.minutes}:"
        } else imageLastModif.text = "${imageLastModif.text}0${date.minutes}:"
        if(date.seconds < 0 || 9 < date.seconds) {
            imageLastModif.text = "${imageLastModif.text}${date.seconds}"
        } else imageLastModif.text = "${imageLastModif.text}0${date.seconds}"
        imageSize.text = "${imageSize.text} ${FileActions()
            .formatSize(file.length(), this)}"
        // Height and width come from the EXIF ImageLength and ImageWidth tags. A missing tag
        // returns the default, and a stored 0 is also replaced by the default, so the dialog can
        // show the screen's real pixel size instead of the image's.
        ExifInterface(imgPath).getAttributeInt("ImageLength", defaultHeight)
        imageHeight = if(ExifInterface(imgPath)
                .getAttributeInt("ImageLength", defaultHeight) == 0)
            defaultHeight
        else ExifInterface(imgPath)
            .getAttributeInt("ImageLength", defaultHeight)
        image_height.text = "${image_height.text} $imageHeight"
        ExifInterface(imgPath)
            .getAttributeInt("ImageWidth", defaultWidth)
        imageWidth = if(ExifInterface(imgPath)
                .getAttributeInt("ImageWidth", defaultWidth) == 0)
            defaultWidth
        else ExifInterface(imgPath)
            .getAttributeInt("ImageWidth", defaultWidth)
        image_width.text = "${image_width.text} $imageWidth"
        // The EXIF DateTime string is shown exactly as stored; when the tag is missing, the whole
        // row is hidden instead of left blank.
        if(ExifInterface(imgPath).getAttribute(ExifInterface.TAG_DATETIME) != null)
            imageDateCreate.text = "${imageDateCreate.text} ${ExifInterface(
                imgPath).getAttribute(ExifInterface.TAG_DATETIME)}"
        else imageDateCreate.visibility = View.GONE
        type_image.text = "${type_image.text} ${MimeTypeResolver().getMimeType(
            imgPath, this)}"
        alertDialogBuilder.show()
    }

    /**
     * Offers the image to other apps through ACTION_ATTACH_DATA, using a FileProvider URI whose
     * authority is the package name, with read permission granted. The MIME type comes from the
     * launching intent, so an in-app launch passes null. Only the out-of-range index from an empty
     * list is caught here.
     */
    private fun setAsWallpaper(context: Context) {
        val wallpaperIntent = Intent()
        wallpaperIntent.action = Intent.ACTION_ATTACH_DATA
        val authority = context.packageName
        try {
            val imageFile = File(FileTypes
                .selectedPaths[viewPager.currentItem])
            val imageUri = FileProvider.getUriForFile(context,
                authority, imageFile)
            wallpaperIntent.setDataAndType(imageUri,
                intent.type)
            wallpaperIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(Intent.createChooser(wallpaperIntent,
                getString(R.string.set_wallpaper)))
        } catch(e: IndexOutOfBoundsException) {
            MessageToast(this, getString(R.string.unknown_error))
        }
    }

    /**
     * Exposes the path waiting on an SD card delete to callers outside this activity.
     */
    fun getPendingPath() = pendingPath

    /**
     * Switches only when systemUiVisibility is exactly SYSTEM_UI_FLAG_VISIBLE (0). Hiding sets the
     * fullscreen window flag, hides the action bar and uses immersive sticky mode, so the bars
     * come back only briefly when the user swipes from an edge.
     */
    fun toggleFullScreen() {
        if(window.decorView.systemUiVisibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.show()
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Request code 0 is shared by the N+ volume access request and the below-N access dialog; both
     * end here when the user returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 0) {
            // Nothing was deleted, so the image goes back where it was and the pager shows it again.
            if(resultCode != Activity.RESULT_OK && pendingPath != null) {
                FileTypes.selectedPaths.add(pendingIndex, pendingPath!!)
                viewPager.adapter?.notifyDataSetChanged()
            }
            // A failed or cancelled result stops here, after the image has been put back in the
            // list.
            if(resultCode != Activity.RESULT_OK)
                return
            val treeUri = data?.data
            var documentFile: DocumentFile?
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if(preferences.getString("microsd", null) == null) {
                    var isSdCardUri = false
                    // Below N, the first pick is saved only if its path ends in ':' and does not
                    // contain "primary"; anything else shows a toast and returns without
                    // deleting.
                    if(treeUri != null && treeUri.path?.last() == ':'
                        && treeUri.path?.contains("primary") == false) {
                        preferences.edit().putString("microsd", treeUri.toString()).apply()
                        isSdCardUri = true
                    }
                    if(!isSdCardUri) {
                        MessageToast(this, getString(R.string.microsd_not_selected))
                        return
                    }
                }
                // The result's flags are stored once, below N only; deleteFromSdCard later masks
                // them when it takes the permission again.
                if(preferences.getInt("flags", -1) == -1)
                    preferences.edit().putInt("flags", data?.flags!!).apply()
            }
            documentFile = DocumentFile.fromTreeUri(this,
                treeUri!!)
            // 3 is FLAG_GRANT_READ_URI_PERMISSION (1) combined with
            // FLAG_GRANT_WRITE_URI_PERMISSION (2). Taking the persistable grant keeps access to
            // the tree after this activity ends.
            grantUriPermission(packageName, treeUri, 3)
            contentResolver.takePersistableUriPermission(treeUri, 3)

            var parentPath = ""
            val fileName = File(pendingPath!!).name
            // The same folder walk as in deleteFromSdCard, starting from the tree the user just
            // granted instead of the saved one.
            if(File(pendingPath!!).parent != findSdCardPath()) {
                // Collect the folder names up to the SD card root, then descend into them from the tree root
                run {
                    val folderNames =
                        ArrayList<String>()
                    while(true) {
                        parentPath = if(parentPath == "")
                            File(pendingPath!!).parent!!
                        else File(parentPath).parent!!
                        if(parentPath == findSdCardPath()) break
                        folderNames.add(File(parentPath).name)
                    }
                    folderNames.indices.reversed().forEach { index ->
                        documentFile = documentFile?.findFile(folderNames[index])
                    }
                }
            }
            // A missing document deletes nothing; the pager is refreshed either way, and the path
            // stays out of the list.
            documentFile?.findFile(fileName)?.delete()
            refreshPager()
        }
    }
}

/*
 * Plays a video with play/pause, previous, next and seek controls, and offers share, delete,
 * properties and add-to-favourites from its menu. Navigation moves through
 * FileTypes.clipboardPaths using AppState.videoIndex, so the previous/next handlers, the
 * end-of-video check in initProgress and afterDelete each move that index and videoPath together.
 * initProgress keeps relaunching itself on the main thread to refresh the position, while
 * scheduleAutoHide and toggleControls hide or show the controls by testing the decor view's
 * systemUiVisibility. Deletion uses File for paths under external storage and a DocumentFile tree
 * for the removable card, then afterDelete moves to a neighbouring entry and reloads the main
 * screen's list.
 */
package com.zenmevik.explorer.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MainApp
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.MimeTypeResolver
import com.zenmevik.explorer.Month
import com.zenmevik.explorer.R
import com.zenmevik.explorer.ShareHelper
import com.zenmevik.explorer.TimeFormat
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.favorites.Favorite
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.tasks.GetVideosTask
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoViewerActivity : AppCompatActivity()
{
    /**
     * Taken from FilesAdapter.instance once, when the activity object is built. afterDelete uses
     * it to reload the last folder of its pathList when the home path is not one of the section
     * names. It is null when no adapter existed at that moment, and that reload is then skipped.
     */
    private val fileAdapter: FilesAdapter? = FilesAdapter.instance
    /**
     * Path of the video on screen. It is set from the "video" extra or the data URI path, then
     * replaced whenever the index in FileTypes.clipboardPaths moves. The menu actions and
     * showProperties read it with !!, so it must be non-null by the time the menu is used.
     */
    private var videoPath: String? = null
    /**
     * Playback position in milliseconds. onPause, pausePlayback and showProperties save it, and
     * every seek bar change recomputes it; onResume and resumePlayback seek back to it. It stays
     * null until one of those has run, which makes resumePlayback start from 0.
     */
    private var seekPosition: Int? = null

    private var dataUri: Uri? = null
    private lateinit var preferences: SharedPreferences
    private lateinit var videoView: VideoView
    private lateinit var pausePlayButton: ImageView
    private lateinit var forwardButton: ImageView
    private lateinit var rewindButton: ImageView
    /**
     * Assigned only in onCreateOptionsMenu; scheduleAutoHide closes it when it hides the controls.
     */
    private lateinit var menu: Menu

    companion object
    {
        // Set during view setup in onCreate and cleared in onDestroy, so it is non-null only while
        // this activity exists.
        var instance: VideoViewerActivity? = null
            private set
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 0 is the one deleteFromMicroSd passes when it asks for access to the card.
        // A cancelled pick returns early and leaves the video in place.
        if(requestCode == 0)
        {
            if(resultCode != RESULT_OK) return
            val dataUri = intent?.data
            // Below N, the picked tree URI and the result flags are kept in preferences under
            // "microsd" and "flags", where deleteFromMicroSd reads them on later deletes. From N
            // on nothing is stored, and the pick serves only this delete.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                if(preferences.getString("microsd", null) == null)
                {
                    // A picked folder is stored only when its path ends with ':' and does not
                    // contain "primary". Any other pick shows a toast and returns before
                    // anything is deleted.
                    if(dataUri != null && dataUri.path?.last() == ':' && !dataUri.path?.contains("primary")!!)
                    {
                        preferences.edit().putString("microsd", dataUri.toString()).apply()
                    }
                    else
                    {
                        MessageToast(
                            this, getString(R.string.microsd_not_selected)
                        )
                        return
                    }
                }

                // -1 marks flags that were never saved, so the first result's flags are stored
                // once and later picks keep them.
                if(preferences.getInt("flags", -1) == -1)
                    preferences.edit().putInt("flags", intent?.flags!!).apply()
            }
            // The folder walk below starts at the root of the picked tree.
            var document: DocumentFile? = DocumentFile.fromTreeUri(this, dataUri!!)
            // Grants read and write on the tree to this package, then persists that grant across
            // restarts, so the DocumentFile calls on the tree can modify files.
            grantUriPermission(packageName, dataUri, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            contentResolver.takePersistableUriPermission(dataUri, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            // Only the last path segment is needed to find the video inside the folder where the
            // walk ends.
            val fileName = File(videoPath!!).name
            // A video placed directly in the card root is already a child of the tree root, so the
            // folder walk is skipped.
            if(File(videoPath!!).parent != findSdCardPath())
            {
                var nextPath = ""
                // Folder names are gathered from the innermost outward. For
                // /storage/card-1/Movies/Trips/a.mp4 with card root /storage/card-1, the list
                // becomes [Trips, Movies]. The reversed loop below then finds Movies and then
                // Trips under the tree root.
                val pathList = arrayListOf<String>()
                // Walks up from the video to the card root and then down the tree to its folder
                run {
                    while(true)
                    {
                        try
                        {
                            nextPath = if(nextPath == "") File(videoPath!!).parent!!
                            else File(nextPath).parent!!

                            // The root check comes before the add, so the card root's own name
                            // never enters the list.
                            if(nextPath == findSdCardPath()) break

                            pathList.add(File(nextPath).name)
                        }
                        catch(e: KotlinNullPointerException)
                        {
                            MessageToast(this@VideoViewerActivity, e.message ?: e.toString())
                        }
                    }
                    if(pathList.isNotEmpty())
                        // findFile returns null for a missing folder, and the ?. calls then keep
                        // document null, so an interrupted walk deletes nothing.
                        for(index in pathList.lastIndex downTo 0) document = document?.findFile(pathList[index])
                }
            }
            // afterDelete follows whether or not a matching file was found.
            document?.findFile(fileName)?.delete()
            afterDelete()
        }
    }

    /**
     * Runs the duplicate check and the insert on Dispatchers.Default, then shows the success toast
     * on the main thread. A path already in the favourites list is not added again, but the same
     * success toast still appears. The stored name is the last path segment.
     */
    private fun addToFavorites(path: String)
    {
        val favoritesDbHelper = FavoritesDbHelper(this)
        MessageToast(this, getString(R.string.adding_to_favorites))
        CoroutineScope(Dispatchers.Default).launch {
            var isExists = false
            for(i in 0..FavoritesDbHelper(this@VideoViewerActivity).getFavorites().lastIndex)
            {
                if(FavoritesDbHelper(this@VideoViewerActivity).getFavorites()[i].path == path)
                {
                    isExists = true
                    break
                }
            }
            if(!isExists)
            {
                val name = File(path).name
                favoritesDbHelper.addFavorite(Favorite(name, path))
            }
            // Toasts touch the UI, so the result goes back to the main dispatcher.
            withContext(Dispatchers.Main) {
                MessageToast(this@VideoViewerActivity, getString(R.string.files_fav_add_success))
            }
        }
    }

    /**
     * Besides finishing, it clears the shared playlist: videoIndex goes back to 0 and
     * FileTypes.clipboardPaths is emptied, so no index or paths from this session remain there.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()
        if(videoView.isPlaying) videoView.pause()
        AppState.videoIndex = 0
        FileTypes.clipboardPaths.clear()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Preferences are read before super.onCreate because the theme has to be set before the
        // window and views are created. The is_dark_mode flag picks between the two full-screen
        // themes.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if(preferences.getBoolean("is_dark_mode", false)) setTheme(R.style.FullScreenTheme)
        else setTheme(R.style.FullScreenWhiteTheme)
        super.onCreate(savedInstanceState)
        // The saved "lang" preference wins; MainApp.currentLanguage is used only when none is
        // saved.
        LocaleHelper.setLocale(
            this, preferences.getString("lang", null) ?: MainApp.currentLanguage
        )
        setContentView(R.layout.video_viewer)
        // Translucent status and navigation bars let the video draw beneath the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        videoView = findViewById(R.id.videoView)
        pausePlayButton = findViewById(R.id.btnPause)
        forwardButton = findViewById(R.id.btnForward)
        rewindButton = findViewById(R.id.btnRewind)
        // Zero elevation removes the action bar's shadow.
        supportActionBar?.elevation = 0F
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))
        instance = this
        dataUri = intent?.data
        // The "video" extra from inside the app takes priority; otherwise the path part of the
        // data URI is used. playVideo checks File.exists, so a URI whose path is not a real file
        // plays nothing.
        videoPath = intent?.getStringExtra("video") ?: dataUri?.path
        // An intent that carries neither a path nor a video MIME type gets an error dialog, and
        // its OK button finishes the activity.
        if(videoPath != null) playVideo(videoPath)
        else if(
            intent != null && FileTypes.videoMimeTypes.contains(intent?.type)
        ) playVideo(videoPath)
        else
        {
            val dialogBuilder = MaterialAlertDialogBuilder(this)
            dialogBuilder.setTitle(R.string.unknown_error)
            dialogBuilder.setPositiveButton(
                getString(android.R.string.ok),
                object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface?, which: Int)
                    {
                        finish()
                    }

                }
            )
            dialogBuilder.show()
        }
        // A tap on the video flips the controls, and toggleControls schedules the next auto-hide
        // itself. scheduleAutoHide(false) only waits out its delay and changes nothing, because
        // hiding requires enabled to be true.
        videoView.setOnClickListener{
            scheduleAutoHide(false)
            toggleControls()
        }
        // The choice is made from the VideoView's current state, and pausePlayback and
        // resumePlayback swap the icon to match.
        pausePlayButton.setOnClickListener{
            if(videoView.isPlaying) pausePlayback()
            else resumePlayback()
        }
        forwardButton.setOnClickListener{ playNextVideo() }
        rewindButton.setOnClickListener{ playPreviousVideo() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(R.menu.video_viewer_menu, menu)
        this.menu = menu!!
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy()
    {
        instance = null
        super.onDestroy()
    }

    /**
     * Handles a new intent that arrives while the viewer already exists. Unlike onCreate, only the
     * data URI path is used, and the intent type must also be one of FileTypes.videoMimeTypes.
     * Otherwise the same error dialog finishes the activity.
     */
    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        // Replaces getIntent(), which initProgress reads to decide on auto-advance, so that check
        // follows the newest intent.
        setIntent(intent)
        dataUri = intent?.data
        videoPath = dataUri?.path
        if(videoPath != null && FileTypes.videoMimeTypes.contains(intent?.type))
        {
            playVideo(videoPath)
        }
        else
        {
            val dialogBuilder = MaterialAlertDialogBuilder(this)
            dialogBuilder.setTitle(R.string.unknown_error)
            dialogBuilder.setPositiveButton(
                getString(android.R.string.ok),
                object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface?, which: Int)
                    {
                        finish()
                    }

                }
            )
            dialogBuilder.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when(item.itemId)
        {
            R.id.share_video ->
            {
                // Share and add-to-favourites act only when the path still exists on disk;
                // otherwise the item does nothing.
                if(File(videoPath!!).exists())
                {
                    val shareHelper = ShareHelper(this)
                    shareHelper.shareVideo(videoPath!!)
                }
            }
            R.id.delete_video ->
            {
                // Playback is paused while the confirmation dialog is up, and choosing No leaves
                // it paused.
                videoView.pause()
                MaterialAlertDialogBuilder(this).setMessage(
                    getString(R.string.delete_video)
                ).setPositiveButton(
                    getString(R.string.yes),
                    DialogInterface.OnClickListener { dialog, _ ->
                        scheduleAutoHide(false)
                        // deleteVideo either deletes at once or, for the card on N and later,
                        // starts the access request. The result of that request finishes the
                        // delete in onActivityResult.
                        deleteVideo(videoPath)
                        try
                        {
                            dialog.dismiss()
                        }
                        catch(e: IOException)
                        {
                            MessageToast(
                                this@VideoViewerActivity, getString(R.string.delete_error)
                            )
                        }
                    }
                ).setNegativeButton(
                    getString(R.string.no),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                ).show()
            }
            R.id.prop_video -> showProperties()
            R.id.addToFavorites ->
            {
                if(File(videoPath!!).exists())
                {
                    addToFavorites(videoPath!!)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The position is captured before pausing so onResume can seek back to the same spot.
     */
    override fun onPause()
    {
        seekPosition = videoView.currentPosition
        if(videoView.isPlaying) videoView.pause()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean
    {
        // The properties item shows only when videoPath names an existing file. A null path
        // compares as not true and hides it.
        menu?.findItem(R.id.prop_video)?.isVisible = videoPath?.let { File(it).exists() } == true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume()
    {
        super.onResume()
        // Restores only when the file still exists, a position was saved and nothing is playing.
        // It seeks without starting playback and resets the title to the file name.
        if(videoPath != null)
        {
            if(File(videoPath!!).exists() && seekPosition != null)
            {
                if(!videoView.isPlaying)
                {
                    videoView.seekTo(seekPosition!!)
                    title = File(videoPath!!).nameWithoutExtension
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean
    {
        // The Up arrow runs the same cleanup as Back, clearing the shared index and paths.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Steps one entry back and loads that path straight into the VideoView rather than through
     * playVideo, so the title is set here. Forward is re-enabled because an entry after the new
     * index now exists.
     */
    private fun playPreviousVideo()
    {
        // AppState.videoIndex is the index into FileTypes.clipboardPaths. At index 0 there is no earlier entry, so
        // rewind is disabled.
        if(FileTypes.clipboardPaths.isNotEmpty())
        {
            if(AppState.videoIndex > 0)
            {
                videoView.pause()
                AppState.videoIndex -= 1
                this.videoPath = FileTypes.clipboardPaths[AppState.videoIndex]
                videoView.setVideoPath(
                    FileTypes.clipboardPaths[AppState.videoIndex]
                )
                videoView.start()
                forwardButton.isEnabled = true
                // Passing true lets the controls hide after the delay if playback is still
                // running.
                scheduleAutoHide(true)
                title = File(FileTypes.clipboardPaths[AppState.videoIndex]).nameWithoutExtension
            }
            else if(AppState.videoIndex == 0)
            {
                rewindButton.isEnabled = false
                scheduleAutoHide(false)
            }
        }
    }

    /**
     * Starts playback only for a non-null path that names an existing file; anything else returns
     * without touching the view.
     */
    private fun playVideo(videoPath: String?)
    {
        if(videoPath != null && File(videoPath).exists())
        {
            videoView.setVideoPath(videoPath)
            videoView.start()
            // Forward is turned off on the last entry or in a one-entry list, and rewind then
            // tracks whether an earlier entry exists. With entries [a, b, c] and index 2, forward
            // is off and rewind on; at index 0 neither button is touched. With an empty list
            // lastIndex is -1, so index 0 matches neither test.
            if(FileTypes.clipboardPaths.size == 1 || AppState.videoIndex == FileTypes.clipboardPaths.lastIndex)
            {
                forwardButton.isEnabled = false
                rewindButton.isEnabled = AppState.videoIndex > 0
            }
            // A RuntimeException from initProgress becomes a toast, and the finally block still
            // sets the title and toggles the controls.
            try
            {
                initProgress()
            }
            catch(e: RuntimeException)
            {
                MessageToast(this, getString(R.string.unknown_error))
            }
            finally
            {
                title = File(videoPath).nameWithoutExtension
                scheduleAutoHide(false)
                // toggleControls flips the controls from whatever state they are in and schedules
                // auto-hide.
                toggleControls()
            }
        }
    }

    /**
     * Writes the duration label, then launches a main-thread coroutine. One millisecond later it
     * refreshes the position label and seek bar while playing, checks for the end of the video and
     * calls initProgress again. Each pass therefore also rewrites the duration label and
     * re-registers the seek bar listener below.
     */
    private fun initProgress()
    {
        val progressView = findViewById<TextView>(R.id.current_pos_video)
        val progressView2 = findViewById<TextView>(R.id.duration_video)
        val seekBar = findViewById<SeekBar>(R.id.seekBar_video)
        val days = TimeFormat.getDays(videoView.duration.toDouble())
        val hours = TimeFormat.getHours(videoView.duration.toDouble())
        val minutes = TimeFormat.getMinutes(videoView.duration.toDouble())
        val seconds = TimeFormat.getSeconds(videoView.duration.toDouble())
        // The TimeFormat parts choose the layout. No days and no hours gives mm:ss, hours without
        // days gives HH:mm:ss, and days with hours gives dd HH:mm:ss. Days with zero hours matches
        // no branch, so the label keeps its previous text.
        if(days == 0 && hours == 0)
        {
            val timeString = "$minutes:$seconds"
            // The parsed Date is turned into its toString text, read back by Date(String), and
            // printed with the same pattern. If TimeFormat gives minutes 1 and seconds 23, "1:23"
            // parses as one minute twenty-three seconds and is shown as "01:23".
            val time = SimpleDateFormat("mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
            progressView2.text = DateFormat.format("mm:ss", Date(time)).toString()

        }
        else if(days == 0 && hours > 0)
        {
            val timeString = "$hours:$minutes:$seconds"
            val time = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
            progressView2.text = DateFormat.format("HH:mm:ss", Date(time)).toString()
        }
        else if(days > 0 && hours > 0)
        {
            val timeString = "$days $hours:$minutes:$seconds"
            val time = SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
            progressView2.text = DateFormat.format("dd HH:mm:ss", Date(time)).toString()
        }
        // CoroutineScope(Dispatchers.Default) only supplies the scope; the body runs on
        // Dispatchers.Main because it reads and changes views.
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            delay(1)
            if (videoView.isPlaying) {
                val days = TimeFormat.getDays(videoView.currentPosition.toDouble())
                val hours = TimeFormat.getHours(videoView.currentPosition.toDouble())
                val minutes = TimeFormat.getMinutes(videoView.currentPosition.toDouble())
                val seconds = TimeFormat.getSeconds(videoView.currentPosition.toDouble())
                if(days == 0 && hours == 0)
                {
                    val timeString = "$minutes:$seconds"
                    val time = SimpleDateFormat("mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                    progressView.text = DateFormat.format("mm:ss", Date(time)).toString()

                }
                else if(days == 0 && hours > 0)
                {
                    val timeString = "$hours:$minutes:$seconds"
                    val time = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                    progressView.text = DateFormat.format("HH:mm:ss", Date(time)).toString()
                }
                else if(days > 0 && hours > 0)
                {
                    val timeString = "$days $hours:$minutes:$seconds"
                    val time = SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                    progressView.text = DateFormat.format("dd HH:mm:ss", Date(time)).toString()
                }
                // Progress is a whole percentage: 45 000 ms of 90 000 ms gives 50.
                // onProgressChanged maps it back with progress * duration / 100.
                seekBar.progress =
                    videoView.currentPosition * 100 / videoView.duration
            }
            // Auto-advance applies only when the viewer was opened with the "video" extra; a view
            // intent with just a data URI stops at the end.
            if(intent?.getStringExtra("video") != null)
            {
                // The seek bar reaching its max counts as the end of the video, and the bar is
                // only updated while playing.
                if(seekBar?.progress == seekBar?.max)
                {
                    // When this is not yet the last entry, the index moves forward, the next path
                    // is loaded and started, and rewind is re-enabled since an earlier entry now
                    // exists.
                    if(AppState.videoIndex != FileTypes.clipboardPaths.lastIndex)
                    {
                        videoView.pause()
                        AppState.videoIndex += 1
                        try
                        {
                            videoPath = FileTypes.clipboardPaths[AppState.videoIndex]
                            videoView.setVideoPath(FileTypes.clipboardPaths[AppState.videoIndex])
                            videoView.start()
                            scheduleAutoHide(true)
                            rewindButton.isEnabled = true
                            title = File(FileTypes.clipboardPaths[AppState.videoIndex]).nameWithoutExtension
                        }
                        catch(e: IndexOutOfBoundsException)
                        {
                            val dialogBuilder = MaterialAlertDialogBuilder(this@VideoViewerActivity)
                            dialogBuilder.setTitle(R.string.unknown_error)
                            dialogBuilder.setPositiveButton(
                                getString(android.R.string.ok),
                                object : DialogInterface.OnClickListener
                                {
                                    override fun onClick(dialog: DialogInterface?, which: Int)
                                    {
                                        finish()
                                    }

                                }
                            )
                            // show() can throw BadTokenException when the activity window is gone;
                            // it is caught and ignored.
                            try
                            {
                                dialogBuilder.show()
                                delay(216000)
                            }
                            catch(bad: WindowManager.BadTokenException){}
                        }
                    }
                    else if(AppState.videoIndex == FileTypes.clipboardPaths.lastIndex)
                    {
                        forwardButton.isEnabled = false
                        videoView.pause()
                        pausePlayButton.setImageResource(
                            R.drawable.ic_play_arrow_white_24dp
                        )
                        scheduleAutoHide(false)
                    }
                }
            }
            // Runs again to refresh the position on the next tick
            initProgress()
        }
        // Every progress change, whether from the user or from the update loop, recomputes
        // seekPosition. For example, progress 25 on a 200 000 ms video gives 50 000.
        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
            {
                scheduleAutoHide(false)
                seekPosition = progress * videoView.duration / 100
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?){}

            // On release the video seeks to seekPosition. While playing, it is paused, moved and
            // restarted with auto-hide. While paused, it only moves, and the position label is
            // refreshed at once because the loop writes it only during playback.
            override fun onStopTrackingTouch(seekBar: SeekBar?)
            {
                if(videoView.isPlaying)
                {
                    scheduleAutoHide(true)
                    videoView.pause()
                    videoView.seekTo(seekPosition!!)
                    videoView.start()
                }
                else
                {
                    videoView.seekTo(seekPosition!!)
                    val days = TimeFormat.getDays(seekPosition?.toDouble()!!)
                    val hours = TimeFormat.getHours(seekPosition?.toDouble()!!)
                    val minutes = TimeFormat.getMinutes(seekPosition?.toDouble()!!)
                    val seconds = TimeFormat.getSeconds(seekPosition?.toDouble()!!)
                    if(days == 0 && hours == 0)
                    {
                        val timeString = "$minutes:$seconds"
                        val time = SimpleDateFormat("mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                        progressView.text = DateFormat.format("mm:ss", Date(time)).toString()
                    }
                    else if(days == 0 && hours > 0)
                    {
                        val timeString = "$hours:$minutes:$seconds"
                        val time = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                        progressView.text = DateFormat.format("HH:mm:ss", Date(time)).toString()
                    }
                    else if(days > 0 && hours > 0)
                    {
                        val timeString = "$days $hours:$minutes:$seconds"
                        val time = SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                        progressView.text = DateFormat.format("dd HH:mm:ss", Date(time)).toString()
                    }
                }
            }

        })
    }

    /**
     * Unlike playPreviousVideo, the next entry goes through playVideo, which checks that the file
     * exists, sets up progress and the title, and toggles the controls. Forward turns off once the
     * new index is the last one.
     */
    private fun playNextVideo()
    {
        if(FileTypes.clipboardPaths.isNotEmpty())
        {
            if(AppState.videoIndex != FileTypes.clipboardPaths.lastIndex)
            {
                videoView.pause()
                AppState.videoIndex += 1
                this.videoPath = FileTypes.clipboardPaths[AppState.videoIndex]
                playVideo(videoPath)
                rewindButton.isEnabled = true
                if(AppState.videoIndex == FileTypes.clipboardPaths.lastIndex)
                {
                    forwardButton.isEnabled = false
                    scheduleAutoHide(false)
                }
            }
        }
    }

    /**
     * The position is saved after pausing so resumePlayback can continue from it.
     */
    private fun pausePlayback()
    {
        videoView.pause()
        seekPosition = videoView.currentPosition
        pausePlayButton.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        scheduleAutoHide(false)
    }

    /**
     * Continues from seekPosition unless no position was saved or the seek bar sits at its max,
     * meaning the video ended. In those cases it starts again from 0.
     */
    private fun resumePlayback()
    {
        pausePlayButton.setImageResource(R.drawable.ic_pause_white_24dp)
        val seekBar = findViewById<SeekBar>(R.id.seekBar_video)
        if(seekPosition != null && seekBar.progress != seekBar.max)
        {
            videoView.seekTo(seekPosition!!)
            videoView.start()
        }
        else
        {
            videoView.seekTo(0)
            videoView.start()
        }
        scheduleAutoHide(true)
    }

    /**
     * Each call launches its own coroutine that waits 5 seconds on the main thread. Earlier calls
     * are not cancelled, so several may be pending. Controls are hidden only when enabled is true,
     * the video is still playing and the decor view shows visibility 0. The follow-up
     * scheduleAutoHide(false) hides nothing.
     */
    @Suppress("DEPRECATION")
    private fun scheduleAutoHide(enabled: Boolean)
    {
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main)
        {
            val autoHideDelayMillis = 5000L
            delay(autoHideDelayMillis)
            if(videoView.isPlaying && enabled)
            {
                val decorView = window.decorView
                // Visibility 0 is the shown state that toggleControls sets with View.VISIBLE; any
                // other value means the controls are already hidden.
                if(decorView.systemUiVisibility == 0)
                {
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                    supportActionBar?.hide()
                    // Fullscreen, hidden navigation bar, sticky immersive mode
                    window.decorView.systemUiVisibility = 4102
                    // It also closes the options menu, which toggleControls does not do.
                    menu.close()
                    pausePlayButton.visibility = View.GONE
                    forwardButton.visibility = View.GONE
                    rewindButton.visibility = View.GONE
                    val progress = findViewById<TextView>(R.id.current_pos_video)
                    val duration = findViewById<TextView>(R.id.duration_video)
                    val seekBar = findViewById<SeekBar>(R.id.seekBar_video)
                    progress.visibility = View.GONE
                    duration.visibility = View.GONE
                    seekBar.visibility = View.GONE
                    scheduleAutoHide(false)
                }
            }
        }
    }

    /**
     * Uses the same systemUiVisibility test as scheduleAutoHide. A value of 0 hides the action
     * bar, buttons, labels and seek bar in immersive full screen; any other value brings them
     * back. Either way it ends by scheduling an auto-hide.
     */
    @Suppress("DEPRECATION")
    private fun toggleControls()
    {
        val decorView = window.decorView
        if(decorView.systemUiVisibility == 0)
        {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            supportActionBar?.hide()
            // Fullscreen, hidden navigation bar, sticky immersive mode
            window.decorView.systemUiVisibility = 4102
            pausePlayButton.visibility = View.GONE
            forwardButton.visibility = View.GONE
            rewindButton.visibility = View.GONE
            val progress = findViewById<TextView>(R.id.current_pos_video)
            val duration = findViewById<TextView>(R.id.duration_video)
            val seekBar = findViewById<SeekBar>(R.id.seekBar_video)
            progress.visibility = View.GONE
            duration.visibility = View.GONE
            seekBar.visibility = View.GONE
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.show()
            // View.VISIBLE is 0, so this clears every system UI flag and makes the next test see
            // the shown state.
            window.decorView.systemUiVisibility = View.VISIBLE
            pausePlayButton.visibility = View.VISIBLE
            forwardButton.visibility = View.VISIBLE
            rewindButton.visibility = View.VISIBLE
            val progress = findViewById<TextView>(R.id.current_pos_video)
            val duration = findViewById<TextView>(R.id.duration_video)
            val seekBar = findViewById<SeekBar>(R.id.seekBar_video)
            progress.visibility = View.VISIBLE
            duration.visibility = View.VISIBLE
            seekBar.visibility = View.VISIBLE
        }
        scheduleAutoHide(true)
    }

    /**
     * Paths under the external storage directory are deleted with java.io and followed at once by
     * afterDelete. Any other path is taken as being on the removable card.
     */
    private fun deleteVideo(pathVideo: String?)
    {
        if(videoView.isPlaying)
        {
            videoView.pause()
        }
        if(pathVideo!!.startsWith(Environment.getExternalStorageDirectory().absolutePath))
        {
            try
            {
                File(pathVideo).deleteRecursively()
                afterDelete()
            }
            catch(e: IOException)
            {
                MessageToast(this, getString(R.string.delete_error))
            }
        }
        else deleteFromMicroSd(pathVideo)
    }

    /**
     * Removes the current entry from FileTypes.clipboardPaths, then plays the entry before it, or
     * the new first entry when the deleted one was first. An empty list finishes the viewer. The
     * main screen's list is then reloaded.
     */
    private fun afterDelete()
    {
        // An index outside the list removes nothing, but the rest of the method still runs.
        if(AppState.videoIndex in FileTypes.clipboardPaths.indices) FileTypes.clipboardPaths.removeAt(AppState.videoIndex)
        val isListEmpty: Boolean
        if(FileTypes.clipboardPaths.size > 0)
        {
            // With [a, b, c] and index 1, deleting b leaves [a, c]; the index drops to 0 and a
            // plays. With [a, b] and index 0, deleting a leaves [b]; the index stays 0 and b
            // plays.
            videoPath = FileTypes.clipboardPaths[if(AppState.videoIndex > 0) AppState.videoIndex - 1 else 0]
            if(AppState.videoIndex > 0)
            {
                AppState.videoIndex -= 1
                videoView.setVideoPath(FileTypes.clipboardPaths[AppState.videoIndex])
                videoView.start()
                scheduleAutoHide(true)
                title = File(FileTypes.clipboardPaths[AppState.videoIndex]).nameWithoutExtension
            }
            else if(AppState.videoIndex == 0)
            {
                videoView.setVideoPath(FileTypes.clipboardPaths[AppState.videoIndex])
                videoView.start()
                scheduleAutoHide(true)
                title = File(FileTypes.clipboardPaths[AppState.videoIndex]).nameWithoutExtension
            }
            isListEmpty = false
        }
        else
        {
            // isListEmpty is passed on below as the tasks' progress flag.
            finish()
            isListEmpty = true
        }
        // This is true only when AppState.homePath is one of the listed section names. Those sections
        // reload through their own task. For any other path, the list reloads from the last folder
        // in the adapter's path list.
        if(!(AppState.homePath != "/home" && AppState.homePath != "/images" && AppState.homePath != "/videos" && AppState.homePath != "/audio" && AppState.homePath != "/documents" && AppState.homePath != "/archives" && AppState.homePath != "/apk" && AppState.homePath != "/recent_files" && AppState.homePath != "/fav"))
        {
                // The GetVideosTask arguments follow whichever video filter is checked in the main
                // activity menu. With neither checked, no task is created.
                if(AppState.homePath == "/videos")
                {
                    if(MainActivity.instance?.menu?.findItem(R.id.all_videos)?.isChecked!!) GetVideosTask(showProgress = isListEmpty)
                    else if(MainActivity.instance?.menu?.findItem(R.id.camera_videos)?.isChecked!!)
                    {
                        GetVideosTask(scanRecursively = false, scanCamera = true, showProgress = isListEmpty)
                    }
                }
                else if(AppState.homePath == "/recent_files") GetRecentFilesTask(isListEmpty)
                else if(AppState.isFavoritesView)
                {
                    FilesAdapter.instance?.pathList?.clear()
                    AppState.homePath = "/fav"
                    AppState.isFavoritesView = true
                    MainActivity.instance?.recAdapter = FilesAdapter(MainActivity.instance?.let{ it.loadFavorites() }!!)
                    MainActivity.instance?.toolbar?.setTitle(MainActivity.instance!!.getString(R.string.favorites))
                    MainActivity.instance?.recAdapter?.setHasStableIds(true)
                    MainActivity.instance?.recView?.adapter = MainActivity.instance?.recAdapter
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FavoritesMenuUpdateTask().execute()
                    }
                }
        }
        else if(fileAdapter != null) fileAdapter.update(File(fileAdapter.pathList[fileAdapter.pathList.lastIndex]))
    }

    /**
     * Below N it deletes through the tree URI stored by onActivityResult. When none is saved, it
     * hands request code 0 to FileActions().showMicroSdAccessDialog and returns. From N on it asks
     * the card's StorageVolume for access, and onActivityResult does the delete after the user
     * picks.
     */
    private fun deleteFromMicroSd(pathVideo: String?)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            try
            {
                if(preferences.getString("microsd", null) == null)
                {
                    FileActions().showMicroSdAccessDialog(0, this)
                    return
                }
                val treeUri = preferences.getString("microsd", null)
                var document: DocumentFile? = DocumentFile.fromTreeUri(this, Uri.parse(treeUri)!!)
                grantUriPermission(
                    packageName,
                    Uri.parse(treeUri),
                    (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
                // The saved flags are masked down to the read and write grant bits. If no flags
                // were saved, -1 has every bit set, so both bits pass.
                val takeFlags: Int = preferences.getInt(
                    "flags", -1
                ) and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                contentResolver.takePersistableUriPermission(Uri.parse(treeUri), takeFlags)
                val fileName = File(pathVideo!!).name
                // Same walk as in onActivityResult: it collects folder names up to the card root,
                // then descends from the tree root by name.
                if(File(pathVideo).parent != findSdCardPath())
                {
                    var nextPath = ""
                    val pathList = arrayListOf<String>()
                    // Walks up from the video to the card root and then down the tree to its folder
                    run {
                        while(true)
                        {
                            nextPath =
                                if(nextPath == "") File(pathVideo).parent!!
                                else File(nextPath).parent!!

                            if(nextPath == findSdCardPath()) break

                            pathList.add(File(nextPath).name)
                        }
                        if(pathList.isNotEmpty())
                            for(index in pathList.lastIndex downTo 0) document = document?.findFile(pathList[index])
                    }
                }
                document?.findFile(fileName)?.delete()
            }
            catch(e: IOException)
            {
                MessageToast(this, getString(R.string.delete_error))
            }
        }
        else
        {
            val storageManager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val sdCardPath = findSdCardPath()
            val volume = storageManager.getStorageVolume(File(sdCardPath))
            // A null directory name asks for access to the whole volume rather than one folder.
            // From Q on the system refuses that request at once, so the volume's own tree picker
            // asks instead. With no volume found nothing is asked, and the video stays.
            val intent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) volume?.createOpenDocumentTreeIntent()
                else volume?.createAccessIntent(null)
            // Request code 0 sends the result to onActivityResult.
            if(intent != null) startActivityForResult(intent, 0)
            else MessageToast(this, getString(R.string.delete_error))
        }
    }

    /**
     * From M on, it returns the first entry under /storage whose name contains a hyphen, in the
     * order listFiles gives, which is not sorted. Older versions try a fixed list of mount points
     * and return the first that exists. An empty string means nothing matched, and listFiles
     * returning null throws at the !!.
     */
    private fun findSdCardPath(): String
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            File("/storage").listFiles()!!.forEach {
                if(it.name.contains("-", true)) return it.absolutePath
            }
        }
        else
        {
            val externalSdCards = listOf(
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
            )
            for(rootPath in externalSdCards)
            {
                if(rootPath.exists()) return rootPath.absolutePath
            }
        }
        return ""
    }

    /**
     * Formats a bitrate in bits per second with at most one decimal, using the default locale's
     * separator. 1 001 to 999 999 uses kbit after integer division (128 000 gives 128, 1 500 gives
     * 1). 1 000 000 to 999 999 999 uses Mbit (2 500 000 gives 2.5), and 10^9 to 999 999 999 999
     * uses Gbit. Anything else, including 1 000 and below, gives N/A.
     */
    private fun toPrettyFormat(bitrate: Long, context: Context): String
    {
        return if(1001 > bitrate || 999999 < bitrate)
        {
            if(1000000 > bitrate || 999999999 < bitrate)
            {
                if(1000000000 > bitrate || 999999999999 < bitrate) "N/A"
                else "${DecimalFormat("#.#").format((bitrate / 1000.0.pow(3.0)))} ${context.getString(R.string.gbits)}"
            }
            else "${DecimalFormat("#.#").format((bitrate / 1000.0.pow(2.0)))} ${context.getString(R.string.mbits)}"
        }
        else "${DecimalFormat("#.#").format(bitrate / 1000)} ${context.getString(R.string.kbits)}"
    }

    @Suppress("SdCardPath")
    private fun showProperties() {
        // Pausing first saves the position, so playback can resume from it after the dialog.
        if(videoView.isPlaying) {
                seekPosition = videoView.currentPosition
                videoView.pause()
            }
        val dialogBuilder = MaterialAlertDialogBuilder(this)
        // Each label in the layout already holds its caption, and the code below appends the value
        // to that text.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.video_viewer_properties, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        val title = dialogView.findViewById<TextView>(R.id.videoName)
        val parent = dialogView.findViewById<TextView>(R.id.videoParent)
        val path = dialogView.findViewById<TextView>(R.id.videoPath)
        val lastModified = dialogView.findViewById<TextView>(R.id.videoLastModified)
        val size = dialogView.findViewById<TextView>(R.id.videoSize)
        val height = dialogView.findViewById<TextView>(R.id.videoHeight)
        val width = dialogView.findViewById<TextView>(R.id.videoWidth)
        val videoViewBits = dialogView.findViewById<TextView>(R.id.bits)
        val videoViewDuration = dialogView.findViewById<TextView>(R.id.duration)
        val mimeType = dialogView.findViewById<TextView>(R.id.type_video)
        title.text = "${title.text} ${File(videoPath!!).name}"
        parent.text = "${parent.text} ${File(videoPath!!).parent}"
        path.text = "${path.text} ${File(videoPath!!).path}"
        // Date's deprecated getters work in the default time zone, and date is the day of the
        // month.
        lastModified.text = "${lastModified.text} ${Date(File(videoPath!!).lastModified()).date}"
        // Date.month counts from 0 and is matched against each Month constant's ordinal to pick a
        // localized name. No match leaves the month out.
        val currentMonth = when(Date(File(videoPath!!).lastModified()).month)
        {
            Month.January.ordinal ->
            {
                R.string.january
            }
            Month.February.ordinal ->
            {
                R.string.february
            }
            Month.March.ordinal -> R.string.march
            Month.April.ordinal -> R.string.april
            Month.May.ordinal -> R.string.may
            Month.June.ordinal -> R.string.june
            Month.Jule.ordinal -> R.string.jule
            Month.August.ordinal -> R.string.august
            Month.September.ordinal -> R.string.september
            Month.October.ordinal -> R.string.october
            Month.November.ordinal -> R.string.november
            Month.December.ordinal -> R.string.december
            else -> null
        }
        if(currentMonth != null) lastModified.text = "${lastModified.text} ${getString(currentMonth)}"
        // Date.year counts from 1900, so 1900 is added back.
        lastModified.text = "${lastModified.text} ${Date(File(
            videoPath!!
        ).lastModified()).year + 1900}"
        // Hours, minutes and seconds 0–9 get a leading zero, giving day, month, year and then
        // HH:MM:SS. For example, hour 7 and minute 5 become "07:05:".
        if(Date(File(videoPath!!).lastModified()).hours in 0..9)
            lastModified.text = "${lastModified.text} 0${Date(
                File(
                    videoPath!!
                ).lastModified()
            ).hours}:"
        else lastModified.text = "${lastModified.text} ${Date(
            File(
                videoPath!!
            ).lastModified()
        ).hours}:"
        if(Date(File(videoPath!!).lastModified()).minutes in 0..9)
            lastModified.text = "${lastModified.text}0${Date(
                File(
                    videoPath!!
                ).lastModified()
            ).minutes}:"
        else lastModified.text = "${lastModified.text}${Date(
            File(
                videoPath!!
            ).lastModified()
        ).minutes}:"
        if(Date(File(videoPath!!).lastModified()).seconds in 0..9)
            lastModified.text = "${lastModified.text}0${Date(
                File(
                    videoPath!!
                ).lastModified()
            ).seconds}"
        else lastModified.text = "${lastModified.text}${Date(
            File(
                videoPath!!
            ).lastModified()
        ).seconds}"
        size.text = "${size.text} ${FileActions().formatSize(File(videoPath!!).length(), this)}"
        val retriever = MediaMetadataRetriever()
        // Metadata values come back as strings or null. They are converted here, and the retriever
        // is released before any formatting.
        retriever.setDataSource(videoPath!!)
        val heightBmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
        val widthBmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
        val bitsBmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt()
        val durationMillisecondsBmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        retriever.release()
        // A missing duration leaves every part null, so no branch below matches and the duration
        // label keeps its layout text.
        val days = durationMillisecondsBmp?.let { TimeFormat.getDays(it.toDouble()) }
        val hours = durationMillisecondsBmp?.let { TimeFormat.getHours(it.toDouble()) }
        val minutes = durationMillisecondsBmp?.let { TimeFormat.getMinutes(it.toDouble()) }
        val seconds = durationMillisecondsBmp?.let { TimeFormat.getSeconds(it.toDouble()) }
        when
        {
            // Same format choice as in initProgress, with null parts counted as not matching.
            days != null && days == 0 && hours != null && hours == 0 -> {
                val timeString = "$minutes:$seconds"
                val time = SimpleDateFormat("mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                videoViewDuration.text = "${getString(R.string.video_duration)} ${DateFormat.format("mm:ss", Date(time))}"
            }
            days == 0 && (hours ?: 0) > 0 -> {
                val timeString = "$hours:$minutes:$seconds"
                val time = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                videoViewDuration.text = "${getString(R.string.video_duration)} ${DateFormat.format("HH:mm:ss", Date(time))}"
            }
            (days ?: 0) > 0 && (hours ?: 0) > 0 -> {
                val timeString = "$days $hours:$minutes:$seconds"
                val time = SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH).parse(timeString)!!.toString()
                videoViewDuration.text = "${getString(R.string.video_duration)} ${DateFormat.format("dd HH:mm:ss", Date(time))}"
            }
        }
        height.text = "${height.text} $heightBmp"
        width.text = "${width.text} $widthBmp"
        // The bitrate is passed to toPrettyFormat as a Long.
        videoViewBits.text = "${videoViewBits.text} ${bitsBmp?.toLong()?.let { toPrettyFormat(it, this) }}"
        mimeType.text = "${mimeType.text} ${MimeTypeResolver().getMimeType(videoPath!!, this)}"
        dialogBuilder.show()
    }


    private object CloseDialogListener : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface, which: Int)
        {
            dialog.dismiss()
        }
    }

    private object DismissDialogListener : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Syncs the main menu with the favourites list after a delete: its items show only when the list is
     * non-empty.
     */
    private class FavoritesMenuUpdateTask {
        /**
         * Waits 50 ms, then reads the list/grid setting from MainActivity.settings: in list view
         * the grid_view item is toggled, otherwise list_view. That item and the search, clear,
         * selection, select-all and extension items show only for a non-empty favList, while home
         * always shows. The !! on the favList size throws when FilesAdapter.instance or its
         * favList is null.
         */
        suspend fun execute()
        {
            delay(50)

            val mainActivity = MainActivity.instance
            val pref = mainActivity?.settings
            val isListView = pref?.getBoolean("is_list_view", false) == true

            if(isListView)
            {
                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible =
                    FilesAdapter.instance?.favList?.size!! > 0
            } else
            {
                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible =
                    FilesAdapter.instance?.favList?.size!! > 0
            }
            MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible =
                FilesAdapter.instance?.favList?.size!! > 0
            MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = true
            MainActivity.instance?.menu?.findItem(R.id.clear_fav)?.isVisible =
                FilesAdapter.instance?.favList?.size!! > 0
            MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible =
                FilesAdapter.instance?.favList?.size!! > 0
            MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                FilesAdapter.instance?.favList?.size!! > 0
            MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible =
                FilesAdapter.instance?.favList?.size!! > 0
        }
    }
}

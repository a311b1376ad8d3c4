/*
 * Plays audio with MediaPlayer in two modes: a playlist mode driven by FileTypes.cutPaths and the
 * shared AppState.audioIndex, or a single file or URI taken from the launching intent. onCreate or
 * onNewIntent creates the player, starts it, then starts the progress loop and loads metadata.
 * startProgressUpdates reschedules itself every 100 ms on the main thread to update the position
 * text and seek bar, and to advance, stop or repeat at the end of a track. The options menu
 * deletes the current file, directly or through the Storage Access Framework for a microSD card.
 * The SAF route finishes in onActivityResult with request code 0, which then moves the playlist on
 * and refreshes the MainActivity list. The player, audioPath, seekPosition and the static instance
 * are shared by all of these paths.
 */
package com.zenmevik.explorer.activities

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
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
import com.zenmevik.explorer.tasks.GetAudioTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.TimeFormat as DurationHelper
import com.zenmevik.explorer.MimeTypeResolver as FileTypeHelper
import com.zenmevik.explorer.FileTypes as MediaPaths
import com.zenmevik.explorer.Month as Months
import com.zenmevik.explorer.MessageToast as ToastMessage
import com.zenmevik.explorer.favorites.Favorite as FavoriteItem
import com.zenmevik.explorer.favorites.FavoritesDbHelper as FavoritesDatabase
import com.zenmevik.explorer.tasks.GetAudioTask as AudioFilesLoader
import com.zenmevik.explorer.tasks.GetRecentFilesTask as RecentFilesLoader

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The companion's instance points at the live activity from onCreate until finish or onDestroy
 * clears it. Playback, progress and deletion all work on the fields below rather than passing
 * values between methods, so the order of assignments in each method matters.
 */
class AudioPlayerActivity : AppCompatActivity() {

    /**
     * Treated as a percentage of the track. The loop sets it to 100 * position / duration, and
     * onProgressChanged maps it back to milliseconds with progress * duration / 100.
     */
    private lateinit var audioProgress: SeekBar
    private lateinit var audioRewind: ImageButton
    private lateinit var audioPlayPause: ImageButton
    private lateinit var audioForward: ImageButton
    /**
     * When checked, reaching the end of a track seeks to 0 and plays again instead of advancing or
     * stopping.
     */
    private lateinit var audioRepeat: CheckBox

    /**
     * Replaced on every track change, and the old instance is released before or just after the
     * new one is created. onBackPressed, onDestroy and onNewIntent check isInitialized because
     * onCreate can end in its error dialog before any player exists.
     */
    private lateinit var audioPlayer: MediaPlayer
    private lateinit var audioView: RelativeLayout

    /**
     * In playlist mode this is a cutPaths entry. In single-file mode it is the URI's path, which
     * need not name a real file, so loadMetadata falls back to audioUri when no file exists there.
     */
    private var audioPath: String? = null
    private var audioUri: Uri? = null

    /**
     * A position in milliseconds. pausePlayback, showAudioProperties and every seek bar progress
     * change write it; resumePlayback and onStopTrackingTouch read it.
     */
    var seekPosition: Int? = null

    private lateinit var pref: SharedPreferences
    private lateinit var audioCover: ImageView
    private lateinit var audioName: TextView
    private lateinit var audioAuthor: TextView
    private lateinit var audioCurrentPos: TextView
    private lateinit var audioDuration: TextView

    /**
     * Stays -1 until onCreate. Every icon choice compares it with FullScreenTheme: white icons for
     * that theme, black icons otherwise.
     */
    private var themeResId: Int = -1

    /**
     * Read once, when the activity object is constructed. Deleting a file refreshes this adapter,
     * so an adapter created later through FilesAdapter.instance is not the one refreshed here.
     */
    private val fileAdapter = FilesAdapter.instance

    /**
     * The microSD file waiting for the volume access result (request code 0).
     */
    private var deletePath: String? = null

    /**
     * The pending step of the progress loop, cancelled when a new loop starts and at destroy.
     */
    private var progressJob: Job? = null

    companion object {

        @JvmField var instance: AudioPlayerActivity? = null

        /**
         * Kotlin-side getter that returns the same value as instance.
         */
        val Instance get() = instance
    }

    /**
     * The theme is read from the default preferences and applied before super.onCreate, so the
     * window and the inflated views use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // The same preferences object later supplies the language and the microSD keys "microsd"
        // and "flags" used by the deletion code.
        pref = PreferenceManager.getDefaultSharedPreferences(this)
        val isDarkMode = pref.getBoolean("is_dark_mode", false)

        // This local shadows the field, and the field is assigned from it just below.
        val themeResId = if(isDarkMode) {
            R.style.FullScreenTheme
        }
        else R.style.FullScreenWhiteTheme

        setTheme(themeResId)

        this.themeResId = themeResId

        // super.onCreate runs after setTheme, as the onCreate doc comment requires.
        super.onCreate(savedInstanceState)

        // When no "lang" preference is stored, the app-wide MainApp.currentLanguage is used.
        val lang = pref.getString("lang", null) ?:
                MainApp.currentLanguage

        LocaleHelper.setLocale(this, lang)

        setContentView(R.layout.audioplayer)

        // Both translucent flags let the layout extend under the status and navigation bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )

        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        audioCover = findViewById(R.id.audioCover)
        audioName = findViewById(R.id.audioName)
        audioAuthor = findViewById(R.id.audioAuthor)
        audioCurrentPos = findViewById(R.id.audioCurrentPos)
        audioDuration = findViewById(R.id.audioDuration)
        audioProgress = findViewById(R.id.audioProgress)
        audioRewind = findViewById(R.id.audioRewind)
        audioPlayPause = findViewById(R.id.audioPlayPause)
        audioForward = findViewById(R.id.audioForward)
        audioRepeat = findViewById(R.id.audioRepeat)
        audioView = findViewById(R.id.audioView)

        // An empty title leaves the action bar showing only the up arrow and the menu.
        title = ""

        supportActionBar?.elevation = 0f
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        // With the dark theme, the buttons get white icons and the root view gets the dark color.
        // With the light theme, the layout's own background stays.
        if(this.themeResId == R.style.FullScreenTheme) {
            audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_pause_white_24dp))
            audioForward.setImageDrawable(getDrawable(R.drawable.ic_fast_forward_white_24dp))
            audioRewind.setImageDrawable(getDrawable(R.drawable.ic_fast_rewind_white_24dp))
            audioView.setBackgroundColor(ContextCompat.getColor(this, R.color.dark))
        }
        else {
            audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_pause_black_24dp))
            audioForward.setImageDrawable(getDrawable(R.drawable.ic_fast_forward_black_24dp))
            audioRewind.setImageDrawable(getDrawable(R.drawable.ic_fast_rewind_black_24dp))
        }

        // Set before playback starts, so other screens can reach this activity while it plays.
        instance = this

        // May be null in playlist mode, where the track comes from cutPaths instead.
        audioUri = intent?.data

        try {

            // There are two entry modes. With the "audio" extra, the track at AppState.audioIndex in
            // MediaPaths.cutPaths is played as part of a list. Without it, the intent URI is
            // opened on its own if its MIME type is an audio type.
            intent.getStringExtra("audio")?.let {
                // An index outside cutPaths throws here, and the catch below shows the error
                // dialog and finishes.
                audioPath = FileTypes.cutPaths[AppState.audioIndex]
                audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath))

                // On a one-entry list or at the last entry, forward starts disabled; rewind only at index 0.
                if (MediaPaths.cutPaths.size == 1 ||
                    AppState.audioIndex == FileTypes.cutPaths.lastIndex
                ) {

                    audioForward.isEnabled = false
                    audioRewind.isEnabled = AppState.audioIndex > 0
                }

                // The player must be started before startProgressUpdates, which reads its
                // duration, and before loadMetadata, which reads audioPath.
                audioPlayer.start()
                startProgressUpdates()
                loadMetadata()
            } ?: run {
                // This branch plays only when the URI has a path and the intent type is one of
                // MediaPaths.audioMimeTypes. Otherwise control falls through to the error dialog
                // after the let.
                audioUri?.path?.let { _ ->
                    if (MediaPaths.audioMimeTypes.contains(intent.type)) {
                        audioPath = audioUri?.path
                        if (audioPath != null) {
                            audioPlayer = MediaPlayer.create(this, audioUri)
                            audioForward.isEnabled = false
                            audioRewind.isEnabled = false
                            audioPlayer.start()
                            startProgressUpdates()
                            loadMetadata()
                        } else {
                            MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.unknown_error)
                                .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                                    finish()
                                }
                                .setOnCancelListener {
                                    finish()
                                }
                                .show()
                        }
                        // Returning from run here skips the generic error dialog below.
                        return@run
                    }
                }

                // Reached when there is no "audio" extra and the URI is missing, has no path, or
                // has a non-audio type. OK and cancel both finish the activity.
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.unknown_error)
                    .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                        finish()
                    }
                    .setOnCancelListener {
                        finish()
                    }
                    .show()
            }

            // Play and pause share one button. isPlaying decides which action runs, and each
            // action swaps the icon.
            audioPlayPause.setOnClickListener {
                if (audioPlayer.isPlaying) pausePlayback()
                else resumePlayback()
            }

            audioForward.setOnClickListener {
                playNext()
            }

            audioRewind.setOnClickListener {
                previousTrack()
            }

        } catch (e: Exception) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.unknown_error)
                .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                    finish()
                }
                .setOnCancelListener {
                    finish()
                }
                .show()
        }
    }

    /**
     * The up arrow goes through onBackPressed, so it also stops the player.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.audio_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.audioDel -> {

                // Playback is paused and the play icon shown before the user confirms; "No"
                // resumes from the saved position.
                if (audioPlayer.isPlaying) pausePlayback()

                if(themeResId == R.style.FullScreenTheme) {
                    audioPlayPause.setImageDrawable(
                        getDrawable(
                            R.drawable.ic_play_arrow_white_24dp
                        )
                    )
                }
                else {
                    audioPlayPause.setImageDrawable(
                        getDrawable(
                            R.drawable.ic_play_arrow_black_24dp
                        )
                    )
                }

                // An IOException from deleteAudio, which deleteAudioFromMicroSd throws when no
                // card root or volume is found, becomes a toast. The file then stays in place.
                MaterialAlertDialogBuilder(this).setMessage(getString(R.string.delete_audio))
                    .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                        try {
                            deleteAudio(audioPath!!)
                            dialog.dismiss()
                        } catch (e: IOException) {
                            ToastMessage(
                                this, getString(R.string.delete_error)
                            )
                        }
                    }
                    .setNegativeButton(getString(R.string.no)) { _, _ -> }
                    .show()
            }

            R.id.audio_prop -> {
                // The menu item is visible only when audioPath names an existing file (see
                // onPrepareOptionsMenu), so the path is non-null here.
                showAudioProperties(audioPath!!)
            }

            R.id.shareAudio -> {
                ShareHelper(this).shareAudio(audioPath!!)
            }

            R.id.addToFavorites -> {
                addToFavorites(audioPath!!)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows a toast at once, then checks and writes the favorites database off the main thread.
     */
    private fun addToFavorites(file: String) {
        val favoritesDatabase = FavoritesDatabase(this@AudioPlayerActivity)

        ToastMessage(
            this, getString(R.string.adding_to_favorites)
        )

        CoroutineScope(Dispatchers.Default).launch {
            // exists becomes true when any stored favorite has the same path. A duplicate path is
            // not added, but the success toast below is shown in both cases.
            val exists = FavoritesDatabase(this@AudioPlayerActivity).getFavorites().indices.any { i ->
                FavoritesDatabase(this@AudioPlayerActivity).getFavorites()[i].path == file
            }

            if (!exists) {
                // The favorite is stored under the file's name and its full path.
                val favoriteItem = FavoriteItem(
                    File(file).name,
                    file
                )

                favoritesDatabase.addFavorite(favoriteItem)
            }

            // The toast is shown from the main thread after the database work.
            withContext(Dispatchers.Main) {
                ToastMessage(
                    this@AudioPlayerActivity,
                    getString(R.string.files_fav_add_success)
                )
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Properties are hidden when audioPath is null or no file exists at it, as with many
        // content URI paths. Any exception from the file check counts as hidden.
        menu?.findItem(R.id.audio_prop)?.isVisible =
            if(audioPath != null) {
                try {
                    File(audioPath!!).exists()
                } catch (e: Exception) {
                    false
                }
            } else false

        return super.onPrepareOptionsMenu(menu)
    }

    private fun showAudioProperties(s: String) {

        // Same pause step as pausePlayback: the position is saved so play resumes from it after
        // the dialog.
        if (audioPlayer.isPlaying) {

            seekPosition = audioPlayer.currentPosition
            audioPlayer.pause()

            if(themeResId == R.style.FullScreenTheme) {
                audioPlayPause.setImageDrawable(
                    getDrawable(R.drawable.ic_play_arrow_white_24dp)
                )

            }
            else {
                audioPlayPause.setImageDrawable(
                    getDrawable(R.drawable.ic_play_arrow_black_24dp)
                )
            }
        }

        val builder = MaterialAlertDialogBuilder(this)
        // Each row in the inflated layout already holds a label. Every assignment below appends
        // the value to that label's text.
        val view = LayoutInflater.from(this).inflate(R.layout.audio_prop, null)

        builder.setView(view)
        builder.setPositiveButton(getString(android.R.string.ok)) { _, _ -> }

        val audioName = view.findViewById<TextView>(R.id.audioName)
        val audioParent = view.findViewById<TextView>(R.id.audioParent)
        val audioPathProp = view.findViewById<TextView>(R.id.audioPathProp)
        val audioLastModif = view.findViewById<TextView>(R.id.audioLastModif)
        val audioSize = view.findViewById<TextView>(R.id.audioSize)
        val audioBitrate = view.findViewById<TextView>(R.id.bitrate)
        val audioDuration = view.findViewById<TextView>(R.id.audioDuration)
        val audioTitle = view.findViewById<TextView>(R.id.audioTitleTrack)
        val audioAuthor = view.findViewById<TextView>(R.id.audioAuthor)
        val audioAlbum = view.findViewById<TextView>(R.id.audioAlbum)
        val audioGenre = view.findViewById<TextView>(R.id.audioGenre)
        val audioYear = view.findViewById<TextView>(R.id.audioYear)
        val audioType = view.findViewById<TextView>(R.id.audioType)

        audioName.text = "${audioName.text} ${File(s).name}"
        audioParent.text = "${audioParent.text} ${File(s).parent}"
        audioPathProp.text = "${audioPathProp.text} ${File(s).path}"

        // Built piece by piece from the deprecated Date getters: day of month, a localized month
        // name, year, then zero-padded hh:mm:ss.
        audioLastModif.text = "${audioLastModif.text} ${Date(File(s).lastModified()).date}"

        // Date.month is zero-based, and the match works only while the Months entries keep the
        // order January through December at ordinals 0 to 11.
        when (Date(File(s).lastModified()).month) {
            Months.January.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.january)}"
            Months.February.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.february)}"
            Months.March.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.march)}"
            Months.April.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.april)}"
            Months.May.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.may)}"
            Months.June.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.june)}"
            Months.Jule.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.jule)}"
            Months.August.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.august)}"
            Months.September.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.september)}"
            Months.October.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.october)}"
            Months.November.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.november)}"
            Months.December.ordinal ->
                audioLastModif.text = "${audioLastModif.text} ${getString(R.string.december)}"
        }

        // Date.year counts years from 1900, so 1900 is added back.
        audioLastModif.text = "${audioLastModif.text} ${Date(File(s).lastModified()).year + 1900}"

        // Hours below 10 get a leading zero: hour 7 is written "07:" and hour 14 is written "14:".
        // Minutes and seconds below are padded the same way.
        if (Date(File(s).lastModified()).hours in 0..9) {
            audioLastModif.text = "${audioLastModif.text} 0${Date(File(s).lastModified()).hours}:"
        } else {
            audioLastModif.text = "${audioLastModif.text} ${Date(File(s).lastModified()).hours}:"
        }

        if (Date(File(s).lastModified()).minutes in 0..9) {
            audioLastModif.text = "${audioLastModif.text}0${Date(File(s).lastModified()).minutes}:"
        } else {
            audioLastModif.text = "${audioLastModif.text}${Date(File(s).lastModified()).minutes}:"
        }

        if (Date(File(s).lastModified()).seconds in 0..9) {
            audioLastModif.text = "${audioLastModif.text}0${Date(File(s).lastModified()).seconds}"
        } else {
            audioLastModif.text = "${audioLastModif.text}${Date(File(s).lastModified()).seconds}"
        }

        // The size text comes from FileActions.formatSize, which gets the file length in bytes.
        audioSize.text = "${audioSize.text} ${FileActions().formatSize(File(s).length(), this)}"

        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(s)

        // The bitrate tag is a decimal string in bits per second. It is parsed to Int and later
        // shown through bitrateFormatText.
        val bitrateTag = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
        val bitrateInt: Int? = if (bitrateTag != null) Integer.parseInt(bitrateTag)
        else null

        // Every tag follows one rule: a present tag fills its row, and a missing tag hides the row
        // with GONE.
        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) !=
            null
        ) audioTitle.text =
            "${audioTitle.text} ${
                mmr.extractMetadata(
                    MediaMetadataRetriever
                        .METADATA_KEY_TITLE
                )
            }"
        else audioTitle.visibility = View.GONE

        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) !=
            null
        ) audioAlbum.text =
            "${audioAlbum.text} ${
                mmr.extractMetadata(
                    MediaMetadataRetriever
                        .METADATA_KEY_ALBUM
                )
            }"
        else audioAlbum.visibility = View.GONE

        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) !=
            null
        ) audioAuthor.text =
            "${audioAuthor.text} ${
                mmr.extractMetadata(
                    MediaMetadataRetriever
                        .METADATA_KEY_ARTIST
                )
            }"
        else audioAuthor.visibility = View.GONE

        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) !=
            null
        ) audioGenre.text =
            "${audioGenre.text} ${
                mmr.extractMetadata(
                    MediaMetadataRetriever
                        .METADATA_KEY_GENRE
                )
            }"
        else audioGenre.visibility = View.GONE

        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) !=
            null
        ) audioYear.text =
            "${audioYear.text} ${
                mmr.extractMetadata(
                    MediaMetadataRetriever
                        .METADATA_KEY_YEAR
                )
            }"
        else audioYear.visibility = View.GONE

        val durationTag = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // The duration tag is in milliseconds, and null when the file has none.
        val duration: Long? = if (durationTag != null) durationTag.toLong() else null

        // The retriever is released once all tags are read.
        mmr.release()

        // Every part is null when there is no duration tag. In that case none of the when branches
        // below match, and the duration row keeps only its label.
        val durationDays: Int? = if (duration != null)
            DurationHelper.getDays(duration.toDouble())
        else null

        val durationHours: Int? = if (duration != null)
            DurationHelper.getHours(duration.toDouble())
        else null

        val durationMinutes: Int? = if (duration != null)
            DurationHelper.getMinutes(duration.toDouble())
        else null

        val durationSeconds: Int? = if (duration != null)
            DurationHelper.getSeconds(duration.toDouble())
        else null

        // The format depends on which parts are non-zero. For 3 minutes and 5 seconds, "3:5" is
        // parsed with mm:ss, turned back into a Date and formatted as "03:05". Durations of an
        // hour or more use HH:mm:ss.
        when {
            durationDays == 0 && durationHours == 0 -> {

                val durationTime = "$durationMinutes:$durationSeconds"
                val dFormat = SimpleDateFormat("mm:ss", Locale.ENGLISH)
                val parsedDuration = dFormat.parse(durationTime)!!.toString()

                audioDuration.text =
                    "${getString(R.string.video_duration)} ${
                        android.text.format.DateFormat.format(
                            "mm:ss",
                            Date(parsedDuration)
                        )
                    }"
            }
            durationDays == 0 && (durationHours ?: 0) > 0 -> {

                val durationTime = "$durationHours:$durationMinutes:$durationSeconds"
                val dFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                val parsedDuration = dFormat.parse(durationTime)!!.toString()

                audioDuration.text =
                    "${getString(R.string.video_duration)} ${
                        android.text.format.DateFormat.format(
                            "HH:mm:ss",
                            Date(parsedDuration)
                        )
                    }"
            }
            (durationDays ?: 0) > 0 && (durationHours ?: 0) > 0 -> {

                val durationTime =
                    "$durationDays $durationHours:$durationMinutes:$durationSeconds"
                val dFormat = SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH)
                val parsedDuration = dFormat.parse(durationTime)!!.toString()

                audioDuration.text =
                    "${getString(R.string.video_duration)} ${
                        android.text.format.DateFormat.format(
                            "dd HH:mm:ss",
                            Date(parsedDuration)
                        )
                    }"
            }
        }

        audioBitrate.text =
            "${audioBitrate.text} ${bitrateInt?.let { bitrateFormatText(it.toLong(), this) }}"

        // The MIME type is worked out by MimeTypeResolver from the path.
        audioType.text = "${audioType.text} ${MimeTypeResolver().getMimeType(s, this)}"

        builder.show()
    }

    /**
     * Stops playback, deletes the file, moves the playlist on when there is one, then refreshes
     * the list shown by MainActivity.
     */
    private fun deleteAudio(path: String) {
        // stop rather than pause: the player is not reused afterwards, because the playlist code
        // releases it and creates a new one.
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()

            if(themeResId == R.style.FullScreenTheme) {
                audioPlayPause.setImageDrawable(
                    getDrawable(R.drawable.ic_play_arrow_white_24dp)
                )
            }
            else {
                audioPlayPause.setImageDrawable(
                    getDrawable(R.drawable.ic_play_arrow_black_24dp)
                )
            }
        }

        // Paths under primary external storage are deleted directly through File. Any other path
        // is treated as being on the microSD card and goes through the Storage Access Framework.
        if (path.contains(Environment.getExternalStorageDirectory().absolutePath)) {
            File(path).deleteRecursively()
        } else {
            deleteAudioFromMicroSd(path)
            // Where only access was asked for, the result deletes and moves the list on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || pref.getString("microsd", null) == null) return
        }

        // The list is kept only in playlist mode (the "audio" extra); cutPaths can still hold an
        // earlier list while a single file is open, and it is left alone then.
        if (intent?.getStringExtra("audio") != null && !MediaPaths.cutPaths.isNullOrEmpty()) {

            // The deleted track's entry is removed, so the index now points at the track that
            // followed it.
            FileTypes.cutPaths.removeAt(AppState.audioIndex)

            if (MediaPaths.cutPaths.size > 0) {
                // The deleted track's player is let go before the next one is made.
                audioPlayer.release()

                // The index is stepped back after removal. For [a, b, c] with b deleted at index
                // 1, the list becomes [a, c] and a plays at index 0. Deleting a at index 0 gives
                // [b, c], and b plays.
                if (AppState.audioIndex > 0) {

                    AppState.audioIndex -= 1

                    audioPath = FileTypes.cutPaths[AppState.audioIndex]
                    audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath!!))
                    // startProgressUpdates is not called again here. The running loop reads the
                    // audioPlayer field on every tick, so it follows the new player.
                    audioPlayer.start()

                    if(themeResId == R.style.FullScreenTheme) {
                        audioPlayPause.setImageDrawable(
                            getDrawable(R.drawable.ic_pause_white_24dp)
                        )
                    }
                    else {
                        audioPlayPause.setImageDrawable(
                            getDrawable(R.drawable.ic_pause_black_24dp)
                        )
                    }
                } else if (AppState.audioIndex == 0) {

                    try {
                        audioPath = FileTypes.cutPaths[0]
                        audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath!!))
                        audioPlayer.start()
                    } catch (e: IllegalStateException) {
                        ToastMessage(this,
                            e.message ?: e.toString()
                        )
                    }

                    if(themeResId == R.style.FullScreenTheme) {
                        audioPlayPause.setImageDrawable(
                            getDrawable(R.drawable.ic_pause_white_24dp)
                        )
                    }
                    else {
                        audioPlayPause.setImageDrawable(
                            getDrawable(R.drawable.ic_pause_black_24dp)
                        )
                    }
                }
                loadMetadata()
            } else {
                // Deleting the last remaining entry closes the player.
                finish()
            }
        }

        // These home paths are the app's category views. They are reloaded by category, while any
        // other path is treated as a folder and refreshed through fileAdapter.
        if (AppState.homePath == "/home" ||
            AppState.homePath == "/images" ||
            AppState.homePath == "/videos" ||
            AppState.homePath == "/audio" ||
            AppState.homePath == "/documents" ||
            AppState.homePath == "/archives" ||
            AppState.homePath == "/apk" ||
            AppState.homePath == "/recent_files" ||
            AppState.homePath == "/fav"
        ) {
            if (AppState.homePath == "/audio") {
                // The loader is built with false when audioUri has no path, as in playlist mode,
                // and with its default argument otherwise.
                if (audioUri?.path == null) {
                    AudioFilesLoader(false)
                } else AudioFilesLoader()
            } else if (AppState.homePath == "/recent_files") {
                if (audioUri?.path == null) {
                    RecentFilesLoader(false)
                } else RecentFilesLoader()
            } else if (AppState.isFavoritesView) {
                // In favorites with the favorites view, the list is replaced with a new adapter over
                // the current favorites. The change notice is posted to the main thread.
                FilesAdapter.instance?.pathList?.clear()
                AppState.homePath = "/fav"
                AppState.isFavoritesView = true
                MainActivity.instance?.recAdapter =
                    FilesAdapter(
                        MainActivity.instance?.loadFavorites()!!
                    )
                MainActivity.instance?.toolbar?.title =
                    MainActivity.instance!!.getString(R.string.favorites)
                MainActivity.instance?.recAdapter?.setHasStableIds(true)
                MainActivity.instance?.recView?.adapter =
                    MainActivity.instance?.recAdapter

                CoroutineScope(Dispatchers.Default)
                    .launch(Dispatchers.Main) {
                        MainActivity.instance?.recAdapter?.notifyDataSetChanged()
                        updateMenuAfterDelete()
                    }
            }
        } else {
            if (fileAdapter != null) {
                // The folder refreshed is the File made from the adapter's last pathList entry.
                fileAdapter.update(File(fileAdapter.pathList[fileAdapter.pathList.lastIndex]))
            }
        }
    }

    /**
     * Clearing instance here, as well as in onDestroy, keeps other screens from reaching a
     * finishing activity.
     */
    override fun finish() {
        super.finish()
        instance = null
    }

    /**
     * Deletes a card file through its DocumentFile tree, either right away below N with a stored
     * tree URI, or after the user grants access.
     */
    private fun deleteAudioFromMicroSd(path: String) {
        val fileName =
            File(path).name

        // A path outside the card, as a shared content URI gives, has no document to walk to, and
        // the caller shows the delete error.
        val microSdPath = findMicroSdPath()
        if (microSdPath.isEmpty() || !path.startsWith(microSdPath + File.separator)) throw IOException(path)

        // On N and above, this only asks for access to the volume. The deletion itself happens in
        // onActivityResult with request code 0, and deletePath carries the path
        // there. Below N, the tree URI and the permission flags stored under "microsd" and "flags"
        // are used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val storageManager =
                getSystemService(
                    Context.STORAGE_SERVICE
                ) as StorageManager
            // The volume is null when the card root is not a known storage volume, and the intent
            // choice below then throws.
            val volume = storageManager.getStorageVolume(File(findMicroSdPath()))
            // Stored before the request starts, because onActivityResult reads it with !!.
            deletePath = path

            // From Q on the system refuses createAccessIntent's request at once, so the volume's
            // own tree picker asks instead. With no volume found there is nothing to ask, and the
            // caller shows the delete error.
            val accessIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) volume?.createOpenDocumentTreeIntent()
                else volume?.createAccessIntent(null)
            // Request code 0 is the one onActivityResult handles.
            startActivityForResult(accessIntent ?: throw IOException(path), 0)
        } else {
            // The result of the access dialog below deletes this path too.
            deletePath = path
            if (pref.getString("microsd", null) == null) {
                // With no stored tree URI yet, the access dialog is shown with request code 0.
                // onActivityResult then stores the chosen tree and deletes deletePath.
                FileActions().showMicroSdAccessDialog(0, this)
            } else {
                val stringUri = pref.getString("microsd", null)

                var documentFile =
                    DocumentFile.fromTreeUri(this, Uri.parse(stringUri)!!)

                // The stored tree URI is granted read and write, and its persistable permission is
                // taken with the stored "flags" masked to those two bits.
                grantUriPermission(
                    packageName, Uri.parse(stringUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )

                contentResolver.takePersistableUriPermission(
                    Uri.parse(stringUri), pref.getInt(
                        "flags", -1
                    ) and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )

                // A file directly in the card root needs no folder walk, and is looked up in the
                // tree root itself.
                if (File(path).parent != findMicroSdPath()) {
                    var onSdPath = ""
                    val paths: MutableList<String> = mutableListOf()

                    // Collects the folder names between the file and the microSD root
                    run {
                        // Each pass moves one folder up until the card root. The startsWith check
                        // above ensures the walk reaches the root before the path runs out of
                        // parents. For root /storage/X-Y and file /storage/X-Y/Music/Rock/a.mp3,
                        // paths becomes [Rock, Music].
                        while (true) {
                            if (onSdPath == "")
                                onSdPath = File(path).parent!!
                            else onSdPath = File(onSdPath).parent!!

                            if (onSdPath == findMicroSdPath()) break

                            paths.add(File(onSdPath).name)
                        }

                        if (paths.isNotEmpty()) {
                            // The names are used from the last to the first, so the tree is walked
                            // root-down: Music, then Rock. A folder that is missing turns
                            // documentFile null, and the delete below is skipped.
                            var j = paths.lastIndex
                            while (j >= 0) {
                                documentFile = documentFile?.findFile(paths[j])
                                j--
                            }
                        }
                    }
                }

                documentFile?.findFile(fileName)?.delete()
            }
        }
    }

    /**
     * Only acts when a next entry exists. The old player is stopped and released before the next
     * one is created, so only one plays.
     */
    private fun playNext() {
        if (AppState.audioIndex != FileTypes.cutPaths.lastIndex) {
            audioPlayer.stop()
            audioPlayer.release()
            AppState.audioIndex += 1
            audioPath = FileTypes.cutPaths[AppState.audioIndex]
            audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath!!))
            audioPlayer.start()

            loadMetadata()

            // Moving forward always leaves a previous entry, so rewind is enabled. Forward is
            // disabled on reaching the last index.
            audioRewind.isEnabled = true
            if(themeResId == R.style.FullScreenTheme) {
                audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_pause_white_24dp))
            }
            else {
                audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_pause_black_24dp))
            }

            if (AppState.audioIndex == FileTypes.cutPaths.lastIndex) {
                audioForward.isEnabled = false
            }
        }
    }

    /**
     * Finds the track's album through the MediaStore row whose DATA column equals the path, and
     * loads that album's art URI with Glide.
     */
    private fun loadCoverArt(path: String) {

        val glide = Glide.with(this)

        val musicUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID)
        val selection = MediaStore.Audio.Media.DATA + "=? "
        val selectionArgs = arrayOf(path)

        // The selection matches only paths that MediaStore has indexed. URI paths outside it get
        // no row and show the default icon.
        val cursor = contentResolver?.query(musicUri, projection, selection, selectionArgs, null)

        // Only the first matching row is used.
        if (cursor != null && cursor.moveToFirst()) {
            val albumId =
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))

            val uri = ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                albumId
            )

            // audio_icon is both the placeholder while loading and the fallback when the album has
            // no art.
            glide.load(uri)
                .apply(RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.audio_icon)
                    .error(R.drawable.audio_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(audioCover)
        } else {

            glide.load(getDrawable(R.drawable.audio_icon))
                .into(audioCover)
        }

        cursor?.close()
    }

    /**
     * Refreshes the cover, artist and title after every track change.
     */
    private fun loadMetadata() {

        loadCoverArt(audioPath!!)

        val mmr = MediaMetadataRetriever()
        // A real file is read by path. Otherwise the retriever opens audioUri through the content
        // resolver.
        if (File(audioPath!!).exists()) mmr.setDataSource(audioPath!!) else mmr.setDataSource(this, audioUri)

        // A missing artist tag hides the artist view.
        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) !=
            null
        ) audioAuthor.text = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        else audioAuthor.visibility = View.GONE

        // With no title tag, the file name without its extension is shown.
        if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) !=
            null
        ) audioName.text = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        else audioName.text = File(audioPath!!).nameWithoutExtension
    }

    /**
     * Request code 0 comes from both access routes in deleteAudioFromMicroSd, and deletePath holds
     * the file to delete.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {

            // A cancelled or refused request returns early, which keeps the file and leaves
            // deletePath set.
            if (resultCode != Activity.RESULT_OK) return

            val toPath = deletePath!!
            val fileName = File(toPath).name
            val treeUri = data?.data

            // Below API 24 (N), the chosen tree is stored only if it looks like a volume root
            // other than primary. A tree path ending in ':' that does not contain "primary" is
            // kept; anything else shows a toast and stops.
            if (Build.VERSION.SDK_INT < 24) {

                if (pref.getString("microsd", null) == null) {

                    if (treeUri != null && treeUri.path?.last() == ':' &&
                        !treeUri.path?.contains("primary")!!
                    ) {
                        pref.edit()
                            .putString("microsd", treeUri.toString())
                            .apply()
                    } else {
                        ToastMessage(this, getString(R.string.microsd_not_selected))

                        return
                    }
                }

                // The result intent's flags are stored only the first time, and
                // deleteAudioFromMicroSd reuses them later.
                if (pref.getInt("flags", -1) == -1) {
                    pref.edit()
                        .putInt("flags", data?.flags!!)
                        .apply()
                }
            }

            var documentFile =
                DocumentFile.fromTreeUri(this, treeUri!!)

            grantUriPermission(
                packageName, treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            // Taking the persistable permission keeps access to the tree after the app restarts.
            contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            // This walk uses the same folder descent as deleteAudioFromMicroSd.
            if (File(toPath).parent != findMicroSdPath()) {
                var onSdPath = ""
                val paths: MutableList<String> = mutableListOf()

                // Collects the folder names between the file and the microSD root
                run {
                    while (true) {

                        if (onSdPath == "") onSdPath = File(toPath).parent!!
                        else onSdPath = File(onSdPath).parent!!

                        if (onSdPath == findMicroSdPath()) break

                        paths.add(File(onSdPath).name)
                    }

                    if (paths.isNotEmpty()) {

                        var j = paths.lastIndex

                        while (j >= 0) {
                            documentFile = documentFile?.findFile(paths[j])
                            j--
                        }
                    }
                }
            }
            documentFile?.findFile(fileName)?.delete()

            // In single-file mode, or with an empty list, the activity finishes after the delete.
            // Otherwise the list moves on exactly as in deleteAudio.
            if (intent?.getStringExtra("audio") == null || MediaPaths.cutPaths.isNullOrEmpty()) {
                finish()
            } else {

                FileTypes.cutPaths.removeAt(AppState.audioIndex)

                if (MediaPaths.cutPaths.size > 0) {
                    // The player was already stopped in deleteAudio, so it is only released here.
                    audioPlayer.release()

                    if (AppState.audioIndex > 0) {

                        AppState.audioIndex -= 1

                        audioPath = FileTypes.cutPaths[AppState.audioIndex]
                        audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath!!))
                        audioPlayer.start()

                        if(themeResId == R.style.FullScreenTheme) {
                            audioPlayPause.setImageDrawable(
                                getDrawable(R.drawable.ic_pause_white_24dp)
                            )
                        } else {
                            audioPlayPause.setImageDrawable(
                                getDrawable(R.drawable.ic_pause_black_24dp)
                            )
                        }
                    } else if (AppState.audioIndex == 0) {
                        audioPath = FileTypes.cutPaths[0]
                        audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath!!))
                        audioPlayer.start()

                        if(themeResId == R.style.FullScreenTheme) {
                            audioPlayPause.setImageDrawable(
                                getDrawable(R.drawable.ic_pause_white_24dp)
                            )
                        } else {
                            audioPlayPause.setImageDrawable(
                                getDrawable(R.drawable.ic_pause_black_24dp)
                            )
                        }
                    }
                    loadMetadata()
                } else {
                    finish()
                }
            }

            // The list refresh runs only when MainActivity is alive and audioUri has a path.
            // Inside, the same category checks as in deleteAudio decide what is reloaded.
            if (MainActivity.instance != null) {
                audioUri?.path?.let {
                    if (AppState.homePath == "/home" ||
                        AppState.homePath == "/images" ||
                        AppState.homePath == "/videos" ||
                        AppState.homePath == "/audio" ||
                        AppState.homePath == "/documents" ||
                        AppState.homePath == "/archives" ||
                        AppState.homePath == "/apk" ||
                        AppState.homePath == "/recent_files" ||
                        AppState.homePath == "/fav"
                    ) {
                        if (AppState.homePath == "/audio") {
                            if (audioUri?.path == null) {
                                AudioFilesLoader(false)
                            } else AudioFilesLoader()
                        } else if (AppState.homePath == "/recent_files") {
                            if (audioUri?.path == null) {
                                RecentFilesLoader(false)
                            } else RecentFilesLoader()
                        } else if (AppState.isFavoritesView) {
                            FilesAdapter.instance?.pathList?.clear()
                            AppState.homePath = "/fav"
                            AppState.isFavoritesView = true
                            MainActivity.instance?.recAdapter =
                                FilesAdapter(
                                    MainActivity.instance?.loadFavorites()!!
                                )
                            MainActivity.instance?.toolbar?.title =
                                MainActivity.instance!!.getString(R.string.favorites)
                            MainActivity.instance?.recAdapter?.setHasStableIds(true)
                            MainActivity.instance?.recView?.adapter =
                                MainActivity.instance?.recAdapter

                            CoroutineScope(Dispatchers.Default)
                                .launch(Dispatchers.Main) {
                                    MainActivity.instance?.recAdapter?.notifyDataSetChanged()
                                    updateMenuAfterActivityResult()
                                }
                        }
                    } else {
                        if (fileAdapter != null) {
                            fileAdapter.update(File(fileAdapter.pathList[fileAdapter.pathList.lastIndex]))
                        }
                    }
                }
            }
        }
    }

    /**
     * super.onBackPressed finishes the activity, then the player is stopped. The guard covers an
     * onCreate that failed before a player was created.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if(::audioPlayer.isInitialized && audioPlayer.isPlaying) audioPlayer.stop()
    }

    override fun onDestroy() {
        // The loop is cancelled first, so no pending tick touches the released player.
        progressJob?.cancel()
        if (::audioPlayer.isInitialized) {
            if (audioPlayer.isPlaying) audioPlayer.pause()
            audioPlayer.release()
        }

        instance = null

        super.onDestroy()
    }

    /**
     * Replaces the playback with the new intent's URI. setIntent matters: the progress loop and
     * the deletion code read the "audio" extra from intent, so a new intent without it switches
     * them to single-file handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        audioUri = intent?.data

        if (audioUri != null) {

            // Only audio MIME types play. Any other type finishes the activity and opens
            // MainActivity when none is running.
            if (MediaPaths.audioMimeTypes.contains(intent?.type)) {

                if (audioUri?.path != null) {
                    audioPath = audioUri?.path
                    // The track playing so far stops and is let go, so only the new one plays.
                    if (::audioPlayer.isInitialized) audioPlayer.release()
                    audioPlayer = MediaPlayer.create(this, audioUri)
                } else {
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.unknown_error)
                        .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                            finish()
                        }
                        .show()
                }

                // A single URI has no neighbours, so both skip buttons are disabled.
                audioForward.isEnabled = false
                audioRewind.isEnabled = false

                audioPlayer.start()
                // startProgressUpdates cancels the previous loop through progressJob, so only one
                // loop runs.
                startProgressUpdates()
                loadMetadata()
            } else {
                finish()

                if (MainActivity.instance == null) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        } else {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.unknown_error)
                .setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
                    finish()
                }
                .show()
        }
    }

    /**
     * Mirrors playNext: only acts when a previous entry exists, enables forward, and disables
     * rewind once index 0 is reached.
     */
    private fun previousTrack() {
        if (AppState.audioIndex > 0) {
            audioPlayer.stop()
            audioPlayer.release()
            AppState.audioIndex -= 1
            audioPath = FileTypes.cutPaths[AppState.audioIndex]
            audioPlayer = MediaPlayer.create(this, Uri.parse(audioPath!!))
            audioPlayer.start()

            loadMetadata()

            audioForward.isEnabled = true

            if(themeResId == R.style.FullScreenTheme) {
                audioPlayPause.setImageDrawable(
                    getDrawable(R.drawable.ic_pause_white_24dp)
                )
            } else {
                audioPlayPause.setImageDrawable(
                    getDrawable(R.drawable.ic_pause_black_24dp)
                )
            }

            if (AppState.audioIndex == 0) audioRewind.isEnabled = false
        }
    }

    /**
     * The position saved here is where resumePlayback seeks to.
     */
    private fun pausePlayback() {
        seekPosition = audioPlayer.currentPosition
        audioPlayer.pause()

        if(themeResId == R.style.FullScreenTheme) {
            audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_play_arrow_white_24dp))
        }
        else {
            audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_play_arrow_black_24dp))
        }
    }

    /**
     * Equal position and duration texts mean the track reached its end, so play restarts from 0.
     * Otherwise it seeks to seekPosition, which also follows every progress change of the bar.
     */
    private fun resumePlayback() {
        audioCurrentPos.text.let {
            if (it != audioDuration.text) {
                audioPlayer.seekTo(seekPosition!!)
                audioPlayer.start()
            } else {
                audioPlayer.seekTo(0)
                audioPlayer.start()
            }
        }

        if(themeResId == R.style.FullScreenTheme) {
            audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_pause_white_24dp))
        }
        else {
            audioPlayPause.setImageDrawable(getDrawable(R.drawable.ic_pause_black_24dp))
        }
    }

    /**
     * Returns the card root as an absolute path, or an empty string when nothing is found.
     * deleteAudioFromMicroSd treats the empty string as no card.
     */
    private fun findMicroSdPath(): String {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // From M on, the first entry under /storage with a '-' in its name is taken.
            // java.io.File does not guarantee listing order, so with several such entries the
            // result depends on the listing.
            for (file in File("/storage").listFiles()!!) {

                if (file.name.contains("-", true)) {
                    return file.absolutePath
                }
            }
        } else {
            // Below M, these fixed mount points are tried in order, and the first one that exists
            // wins.
            val possibleSdPaths = listOf(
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

            for (file in possibleSdPaths) {
                if (file.exists()) {
                    return file.absolutePath
                }
            }
        }

        return ""
    }

    private fun bitrateFormatText(bitsPerSecond: Long, context: Context): String {
        // The value is in bits per second. Values from 1001 to 999999 are shown in kbits. Because
        // bitsPerSecond / 1000 is Long division, the kbits figure is always a whole number: 128000 gives
        // "128". For the higher ranges, 1500000 / 1000^2 gives "1.5" Mbits. Anything at or below
        // 1000, or above 999999999999, gives "N/A".
        return if (1001 <= bitsPerSecond && bitsPerSecond <= 999999) {

            val bKbits = DecimalFormat("#.#")
                .format(bitsPerSecond / 1000)

            "$bKbits ${context.getString(R.string.kbits)}"
        } else if (1000000 <= bitsPerSecond && bitsPerSecond <= 999999999) {

            val bMbits = DecimalFormat("#.#")
                .format(bitsPerSecond / 1000.toDouble().pow(2.0))

            "$bMbits ${context.getString(R.string.mbits)}"
        } else if (1000000000 <= bitsPerSecond && bitsPerSecond <= 999999999999) {

            // The gigabit range uses double division as well: 2500000000 gives "2.5".
            val bGbits = DecimalFormat("#.#")
                .format(bitsPerSecond / 1000.toDouble().pow(3.0))

            "$bGbits ${context.getString(R.string.gbits)}"
        } else "N/A"
    }

    /**
     * Writes the total duration, then schedules one tick 100 ms later. Each tick ends by calling
     * this method again, so the duration text is recomputed for any player created in between, and
     * the seek bar listener is set once more.
     */
    private fun startProgressUpdates() {

        val pstDays = DurationHelper.getDays(
            audioPlayer.duration.toDouble()
        )

        val pstHours = DurationHelper.getHours(
            audioPlayer.duration.toDouble()
        )

        val pstMinutes =
            DurationHelper.getMinutes(
                audioPlayer.duration.toDouble()
            )

        val pstSeconds =
            DurationHelper.getSeconds(
                audioPlayer.duration.toDouble()
            )

        // Same format choice as in showAudioProperties. If the helpers give 4 minutes and 5
        // seconds, "4:5" becomes "04:05" under mm:ss.
        when {
            pstDays == 0 && pstHours == 0 -> {

                val durationTime =
                    "$pstMinutes:$pstSeconds"

                val dFormat = SimpleDateFormat("mm:ss", Locale.ENGLISH)
                val duration = dFormat.parse(durationTime)!!.toString()

                audioDuration.text =
                    android.text.format.DateFormat.format(
                        "mm:ss",
                        Date(duration)
                    ).toString()
            }
            pstDays == 0 && pstHours > 0 -> {

                val durationTime =
                    "$pstHours:$pstMinutes:$pstSeconds"

                val dFormat = SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.ENGLISH
                )

                val duration =
                    dFormat.parse(durationTime)!!.toString()

                audioDuration.text =
                    android.text.format.DateFormat.format(
                        "HH:mm:ss",
                        Date(duration)
                    ).toString()
            }
            pstDays > 0 && pstHours > 0 -> {

                val durationTime =
                    "$pstDays $pstHours:$pstMinutes:$pstSeconds"

                val dFormat = SimpleDateFormat(
                    "dd HH:mm:ss",
                    Locale.ENGLISH
                )

                val duration =
                    dFormat.parse(durationTime)!!.toString()

                audioDuration.text =
                    android.text.format.DateFormat.format(
                        "dd HH:mm:ss",
                        Date(duration)
                    ).toString()
            }
        }

        // Updates the position once after a short delay, then schedules the next update
        progressJob?.cancel()
        // The coroutine runs on Main, so the views and the player are touched only from the UI
        // thread.
        progressJob = CoroutineScope(Dispatchers.Default)
            .launch(Dispatchers.Main) {
                delay(100)

                // The position text changes only while playing, so after a pause it keeps its last
                // value until play resumes or the user seeks.
                if (audioPlayer.isPlaying) {

                    val aDays = DurationHelper.getDays(
                        audioPlayer.currentPosition
                            .toDouble()
                    )

                    val aHours = DurationHelper.getHours(
                        audioPlayer.currentPosition
                            .toDouble()
                    )

                    val aMinutes =
                        DurationHelper.getMinutes(
                            audioPlayer.currentPosition
                                .toDouble()
                        )
                    val aSeconds =
                        DurationHelper.getSeconds(
                            audioPlayer.currentPosition
                                .toDouble()
                        )

                    when {
                        aDays == 0 && aHours == 0 -> {

                            val durationTime =
                                "$aMinutes:$aSeconds"
                            val dFormat =
                                SimpleDateFormat(
                                    "mm:ss",
                                    Locale.ENGLISH
                                )
                            val duration =
                                dFormat.parse(durationTime)!!
                                    .toString()

                            audioCurrentPos.text =
                                android.text.format.DateFormat.format(
                                    "mm:ss",
                                    Date(duration)
                                ).toString()
                        }
                        aDays == 0 && aHours > 0 -> {

                            val durationTime =
                                "$aHours:$aMinutes:$aSeconds"
                            val dFormat =
                                SimpleDateFormat(
                                    "HH:mm:ss",
                                    Locale.ENGLISH
                                )
                            val duration =
                                dFormat.parse(durationTime)!!
                                    .toString()

                            audioCurrentPos.text =
                                android.text.format.DateFormat.format(
                                    "HH:mm:ss",
                                    Date(duration)
                                ).toString()
                        }
                        aDays > 0 && aHours > 0 -> {

                            val durationTime =
                                "$aDays $aHours:$aMinutes:$aSeconds"
                            val dFormat =
                                SimpleDateFormat(
                                    "dd HH:mm:ss",
                                    Locale.ENGLISH
                                )
                            val duration =
                                dFormat.parse(durationTime)!!
                                    .toString()

                            audioCurrentPos.text =
                                android.text.format.DateFormat.format(
                                    "dd HH:mm:ss",
                                    Date(duration)
                                ).toString()
                        }
                    }
                }

                try {
                    // Multiplying before dividing keeps the percentage: 30000 ms of 120000 gives
                    // 3000000 / 120000 = 25. A zero duration throws ArithmeticException, and the
                    // toast then shows on every tick.
                    audioProgress.progress =
                        (100 * audioPlayer.currentPosition / audioPlayer.duration)
                } catch (e: ArithmeticException) {
                    ToastMessage(
                        this@AudioPlayerActivity,
                        getString(R.string.unknown_error)
                    )
                }

                // The end of a track is detected when the position text equals the duration text,
                // so the check works at the displayed resolution of whole seconds.
                if (intent?.getStringExtra("audio") != null) {

                    if (audioCurrentPos.text == audioDuration.text!! &&
                        !audioRepeat.isChecked
                    ) {
                        // Not the last entry: the index advances, the old player is released, and
                        // the next track starts. This happens without calling playNext.
                        if (AppState.audioIndex != FileTypes.cutPaths.lastIndex) {
                            AppState.audioIndex += 1
                            audioPath = FileTypes.cutPaths[AppState.audioIndex]
                            audioPlayer.release()
                            audioPlayer = MediaPlayer.create(
                                this@AudioPlayerActivity,
                                Uri.parse(audioPath!!)
                            )
                            audioPlayer.start()

                            loadMetadata()

                            audioRewind.isEnabled = true

                            if (themeResId == R.style.FullScreenTheme) {
                                audioPlayPause.setImageDrawable(
                                    getDrawable(R.drawable.ic_pause_white_24dp)
                                )
                            } else {
                                audioPlayPause.setImageDrawable(
                                    getDrawable(R.drawable.ic_pause_black_24dp)
                                )
                            }
                        } else if (AppState.audioIndex ==
                            MediaPaths.cutPaths.lastIndex
                        ) {
                            // At the last entry, play rewinds and pauses. "0s" keeps the position
                            // text from matching the duration, so the end branches do not fire
                            // again while paused.
                            audioPlayer.seekTo(0)
                            audioPlayer.pause()
                            audioCurrentPos.text = "0s"

                            if (themeResId == R.style.FullScreenTheme) {
                                audioPlayPause.setImageDrawable(
                                    getDrawable(R.drawable.ic_play_arrow_white_24dp)
                                )
                            } else {
                                audioPlayPause.setImageDrawable(
                                    getDrawable(R.drawable.ic_play_arrow_black_24dp)
                                )
                            }

                            audioForward.isEnabled = false
                        }
                    }

                    // With repeat checked, the same track restarts from 0 instead of advancing.
                    if (audioCurrentPos.text == audioDuration.text!! &&
                        audioRepeat.isChecked
                    ) {
                        audioPlayer.seekTo(0)
                        audioPlayer.start()
                    }
                } else {

                    // Single-file mode: the end either rewinds and pauses, or restarts when repeat
                    // is checked.
                    if (audioCurrentPos.text == audioDuration.text!! &&
                        !audioRepeat.isChecked
                    ) {
                        audioPlayer.seekTo(0)
                        audioPlayer.pause()
                        audioCurrentPos.text = "0s"

                        if (themeResId == R.style.FullScreenTheme) {
                            audioPlayPause.setImageDrawable(
                                getDrawable(R.drawable.ic_play_arrow_white_24dp)
                            )
                        } else {
                            audioPlayPause.setImageDrawable(
                                getDrawable(R.drawable.ic_play_arrow_black_24dp)
                            )
                        }

                        audioForward.isEnabled = false
                    } else if (audioCurrentPos.text == audioDuration.text!! &&
                        audioRepeat.isChecked
                    ) {
                        audioPlayer.seekTo(0)
                        audioPlayer.start()
                    }
                }

                // Calling this again schedules the next tick. progressJob is replaced each time,
                // so cancelling it stops the chain.
                startProgressUpdates()
            }

        audioProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is not checked, so the loop's own progress updates also rewrite
            // seekPosition. With a duration of 200000 ms, progress 37 gives 37 * 200000 / 100 =
            // 74000 ms.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                try {

                    val shouldBeCurrentPos =
                        (progress * audioPlayer.duration / 100).toInt()
                    seekPosition = shouldBeCurrentPos
                } catch (e: ArithmeticException) {
                    ToastMessage(
                        this@AudioPlayerActivity,
                        getString(R.string.unknown_error)
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // While playing, the player is paused, moved and restarted. While paused, it is only
            // moved, and the position text is set here because the loop updates that text only
            // during play.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (audioPlayer.isPlaying) {
                    audioPlayer.pause()
                    audioPlayer.seekTo(seekPosition!!)
                    audioPlayer.start()
                } else {
                    audioPlayer.seekTo(seekPosition!!)

                    val stDays = DurationHelper.getDays(seekPosition!!.toDouble())

                    val stHours = DurationHelper.getHours(seekPosition!!.toDouble())

                    val stMinutes = DurationHelper.getMinutes(seekPosition!!.toDouble())

                    val stSeconds = DurationHelper.getSeconds(seekPosition!!.toDouble())

                    when {
                        stDays == 0 && stHours == 0 -> {

                            val durationTime =
                                "$stMinutes:$stSeconds"

                            val dFormat =
                                SimpleDateFormat(
                                    "mm:ss",
                                    Locale.ENGLISH
                                )

                            val duration =
                                dFormat.parse(durationTime)!!.toString()

                            audioCurrentPos.text =
                                android.text.format.DateFormat.format(
                                    "mm:ss",
                                    Date(duration)
                                ).toString()
                        }
                        stDays == 0 && stHours > 0 -> {

                            val durationTime =
                                "$stHours:$stMinutes:$stSeconds"
                            val dFormat =
                                SimpleDateFormat(
                                    "HH:mm:ss",
                                    Locale.ENGLISH
                                )
                            val duration =
                                dFormat.parse(durationTime)!!.toString()

                            audioCurrentPos.text =
                                android.text.format.DateFormat.format(
                                    "HH:mm:ss",
                                    Date(duration)
                                ).toString()
                        }
                        stDays > 0 && stHours > 0 -> {

                            val durationTime =
                                "$stDays $stHours:$stMinutes:$stSeconds"
                            val dFormat =
                                SimpleDateFormat(
                                    "dd HH:mm:ss",
                                    Locale.ENGLISH
                                )
                            val duration =
                                dFormat.parse(durationTime)!!.toString()

                            audioCurrentPos.text =
                                android.text.format.DateFormat.format(
                                    "dd HH:mm:ss",
                                    Date(duration)
                                ).toString()
                        }
                    }
                }
            }
        })
    }
}

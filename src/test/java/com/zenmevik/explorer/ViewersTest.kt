/*
 * Checks the app's image, audio, video and text viewers on real files: paging, playing, deleting
 * and saving. Most tests go through open, which writes files into a Media folder on external
 * storage, taps down to one of them on the main screen, checks that the started intent resolves to
 * the expected viewer and builds that viewer from it. Other tests build a viewer straight from a
 * VIEW intent, as another app would. Files are registered with ShadowMediaPlayer because
 * Robolectric's player only accepts data sources it knows. Menu actions that ask for confirmation
 * go through confirm.
 */
package com.zenmevik.explorer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.zenmevik.explorer.activities.AudioPlayerActivity
import com.zenmevik.explorer.activities.ImagesActivity
import com.zenmevik.explorer.activities.TextEditorActivity
import com.zenmevik.explorer.activities.VideoViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewersTest {
    /**
     * Created when the test class is built, so the folder exists before open writes into it.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "Media").apply { mkdirs() }

    /** Makes the files, taps Internal storage, the folder and [name], and starts the viewer the app asked for ([before] runs just before). */
    private fun <T : Activity> open(cls: Class<T>, name: String, vararg files: String, before: () -> Unit = {}): T {
        // Names ending in .png get a real 4 × 4 bitmap so they decode; every other file gets the
        // single byte x.
        files.forEach { File(dir, it).outputStream().use { out ->
            if(it.endsWith(".png")) Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
            else out.write("x".toByteArray())
            // Every file, not only media, gets 1000 ms of media info keyed by its absolute path,
            // so a player given that path can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(dir, it).absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        } }
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Media")
        AppDriver.tap(main, name)
        // The intent started by the tap. The assertion makes sure the manifest routes it to cls,
        // and setClass then pins it so that exactly cls is built.
        val intent: Intent = shadowOf(main).nextStartedActivity
        assertEquals(cls.name, main.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        // before runs after the tap and ahead of the viewer's setup, so it can change the file the
        // viewer is about to read.
        before()
        val viewer = Robolectric.buildActivity(cls, intent.setClass(main, cls)).setup().get()
        // Layout and idling give views their sizes and run posted work before the test looks at
        // anything.
        AppDriver.layout(viewer); AppDriver.idle()
        return viewer
    }

    /**
     * Selects the menu item id, then presses the given button of the dialog it opened, idling
     * after each step.
     */
    private fun confirm(activity: Activity, id: Int, button: Int = AlertDialog.BUTTON_POSITIVE) {
        activity.onOptionsItemSelected(RoboMenuItem(id)); AppDriver.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick(); AppDriver.idle()
    }

    /** A file of [dir] as another app hands it over: a content URI, played for 1.5 s. */
    private fun shared(name: String): Uri = File(dir, name).apply { writeText("x") }.let { file ->
        val context = RuntimeEnvironment.getApplication()
        // The authority is the package name, so this relies on the app's FileProvider being
        // declared under it. The media info here is keyed by the content URI, not by the path.
        FileProvider.getUriForFile(context, context.packageName, file).also {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, it), ShadowMediaPlayer.MediaInfo(1500, 0))
        }
    }

    @Test
    fun imagesPageAndDelete() {
        // Opens b.png out of a, b, c and note.txt. The text file is left out, so the pager holds 3
        // images with b at index 1, titled 2/3.
        val images = open(ImagesActivity::class.java, "b.png", "a.png", "b.png", "c.png", "note.txt")
        val pager = images.findViewById<ViewPager>(R.id.viewPager1)
        assertEquals(1, pager.currentItem)
        assertEquals("2/3", images.title.toString())
        pager.setCurrentItem(2, false)
        assertEquals("3/3", images.title.toString())
        // Tapping the page hides the action bar.
        pager.getChildAt(0).performClick()
        assertFalse(images.supportActionBar!!.isShowing)
        // Deletes the current image, c, which leaves the pager with 2 pages.
        confirm(images, R.id.deleteImage)
        assertFalse(File(dir, "c.png").exists())
        assertTrue(File(dir, "b.png").exists())
        assertEquals(2, pager.adapter!!.count)
    }

    @Test
    fun audioNextPreviousAndDelete() {
        val players = mutableListOf<MediaPlayer>()
        // Collects every player that is created, so the test can later check the one that was
        // replaced.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val audio = open(AudioPlayerActivity::class.java, "b.mp3", "a.mp3", "b.mp3", "c.mp3")
        val name = audio.findViewById<TextView>(R.id.audioName)
        assertEquals("b", name.text.toString())
        audio.findViewById<android.view.View>(R.id.audioForward).performClick(); AppDriver.idle()
        assertEquals("c", name.text.toString())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state) // the replaced player is let go
        audio.findViewById<android.view.View>(R.id.audioRewind).performClick(); AppDriver.idle()
        assertEquals("b", name.text.toString())
        // Deleting b from a, b, c shows a, the track before it.
        confirm(audio, R.id.audioDel)
        assertFalse(File(dir, "b.mp3").exists())
        assertEquals("a", name.text.toString())
        confirm(audio, R.id.audioDel) // at the first track the next one moves up and plays
        assertFalse(File(dir, "a.mp3").exists())
        assertEquals("c", name.text.toString())
    }

    @Test
    fun audioSingleFileAfterList() {
        // Plays from a list first, then finishes that viewer before a single file is opened.
        open(AudioPlayerActivity::class.java, "b.mp3", "a.mp3", "b.mp3").finish()
        val a = File(dir, "a.mp3")
        // a is registered under its file URI, which is a different data source key from the path
        // that open used.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(a)), ShadowMediaPlayer.MediaInfo(1000, 0))
        val single = Robolectric.buildActivity(AudioPlayerActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "audio/mpeg")).setup().get()
        confirm(single, R.id.audioDel)
        assertFalse(a.exists())
        assertEquals(listOf(a.absolutePath, File(dir, "b.mp3").absolutePath), FileTypes.cutPaths) // the earlier list is left alone
    }

    @Test
    fun audioOpenedFromAnotherApp() {
        AppDriver.start()
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, shadow ->
            shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE; players.add(player) }
        val controller = Robolectric.buildActivity(AudioPlayerActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(shared("song.mp3"), "audio/mpeg")).setup()
        val audio = controller.get()
        val playPause = audio.findViewById<android.view.View>(R.id.audioPlayPause)
        assertEquals("song", audio.findViewById<TextView>(R.id.audioName).text.toString())
        AppDriver.idle(2) // played to its end, then play starts it again
        assertFalse(players.last().isPlaying)
        playPause.performClick()
        // A position under 100 ms means play started again from the beginning.
        assertTrue(players.last().isPlaying && players.last().currentPosition < 100)
        confirm(audio, R.id.audioDel, AlertDialog.BUTTON_NEGATIVE) // "no", then play goes on
        playPause.performClick()
        assertTrue(players.last().isPlaying)
        // A new file arriving through onNewIntent replaces the current one inside the same
        // activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(audio,
            Intent(Intent.ACTION_VIEW).setDataAndType(shared("other.mp3"), "audio/mpeg"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state) // only the new file plays
        assertTrue(players.last().isPlaying)
        // Runs the whole teardown, then drains the main looper so any posted updates get their
        // chance to stop.
        controller.pause().stop().destroy(); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime) // its update loop ended
    }

    @Test
    fun cardDeleteAsksThroughTheTreePicker() { // from Q on the volume's tree picker asks; a cancelled pick keeps the image
        // The card's root folder, made on the host file system so that the volume registered below
        // has real files.
        val card = File("/storage/0000-CARD").apply { mkdirs() }
        try {
            val context = RuntimeEnvironment.getApplication()
            // Registered as mounted, removable and not primary, so the app treats files under card
            // as being on a removable volume.
            shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder("card", card,
                "Card", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setFsUuid("0000-CARD").build())
            AppDriver.start()
            // The same check runs for the image, audio and video viewers, each opened straight
            // from a VIEW intent on a file URI.
            listOf(Triple(ImagesActivity::class.java, "a.png", R.id.deleteImage), Triple(AudioPlayerActivity::class.java, "a.mp3", R.id.audioDel),
                Triple(VideoViewerActivity::class.java, "a.mp4", R.id.delete_video)).forEach { (cls, name, delete) ->
                val uri = Uri.fromFile(File(card, name).apply { writeText("x") })
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
                // The MIME type comes from the file extension, so each intent matches its own
                // viewer.
                val viewer = Robolectric.buildActivity(cls, Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                    android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(name).extension))).setup().get()
                confirm(viewer, delete)
                val asked = shadowOf(viewer).nextStartedActivityForResult
                // The file name is the assertion message, so a failure names which viewer it came
                // from.
                assertEquals(name, Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
                // A cancelled pick that carries no data.
                shadowOf(viewer).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
                assertTrue(File(card, name).exists())
            }
            // After all three viewers have run, FileTypes.selectedPaths must hold only the image's
            // path.
            assertEquals(listOf(File(card, "a.png").path), FileTypes.selectedPaths)
        } finally { card.deleteRecursively(); card.parentFile!!.delete() }
    }

    @Test
    fun videoNextPreviousAndDelete() {
        val video = open(VideoViewerActivity::class.java, "b.mp4", "a.mp4", "b.mp4", "c.mp4")
        assertEquals("b", video.title.toString())
        video.findViewById<android.view.View>(R.id.btnForward).performClick(); AppDriver.idle()
        assertEquals("c", video.title.toString())
        video.findViewById<android.view.View>(R.id.btnRewind).performClick(); AppDriver.idle()
        assertEquals("b", video.title.toString())
        // From a, b, c: deleting b shows a, and deleting a then shows c, the only file left.
        confirm(video, R.id.delete_video)
        assertFalse(File(dir, "b.mp4").exists())
        assertEquals("a", video.title.toString())
        confirm(video, R.id.delete_video)
        assertFalse(File(dir, "a.mp4").exists())
        assertTrue(File(dir, "c.mp4").exists())
        assertEquals("c", video.title.toString())
    }

    @Test
    fun textEditSaveReopen() {
        val editor = open(TextEditorActivity::class.java, "note.txt", "note.txt")
        val toolbar = editor.findViewById<Toolbar>(R.id.toolbar)
        editor.findViewById<EditText>(R.id.editText).setText("changed")
        // An unsaved edit puts * in front of the title, and saving removes it.
        assertEquals("*note.txt", toolbar.title.toString())
        toolbar.menu.performIdentifierAction(R.id.save, 0)
        assertEquals("note.txt", toolbar.title.toString())
        assertEquals("changed", File(dir, "note.txt").readText())
        // A second editor built on the same intent must read the saved text from disk.
        val again = Robolectric.buildActivity(TextEditorActivity::class.java, editor.intent).setup().get()
        assertEquals("changed", again.findViewById<EditText>(R.id.editText).text.toString())
    }

    @Test
    fun textNewFileThenSave() {
        val editor = open(TextEditorActivity::class.java, "note.txt", "note.txt", "other.txt")
        // Switches files through onNewIntent. The save must go to the new file and leave note.txt
        // as it was written.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(editor,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(dir, "other.txt")), "text/plain"))
        editor.findViewById<EditText>(R.id.editText).setText("changed")
        editor.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.save, 0)
        assertEquals("changed", File(dir, "other.txt").readText())
        assertEquals("x", File(dir, "note.txt").readText())
    }

    @Test
    fun textUnreadable() { // the listed note.txt has become a folder by the time the editor reads it
        val editor = open(TextEditorActivity::class.java, "note.txt", "note.txt") { File(dir, "note.txt").run { delete(); mkdir() } }
        assertTrue(editor.isFinishing)
    }

    @Test
    fun textFontFamilyAndUnsavedBack() {
        val editor = open(TextEditorActivity::class.java, "note.txt", "note.txt")
        editor.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.font, 0)
        val fonts = ShadowDialog.getLatestDialog() as AlertDialog
        val monospace = fonts.findViewById<RadioButton>(R.id.monospace)!!
        // Clicking a second font unchecks the first, so the radio buttons act as one group.
        monospace.performClick()
        fonts.findViewById<RadioButton>(R.id.google_sans)!!.performClick()
        assertFalse(monospace.isChecked)
        fonts.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); AppDriver.idle()
        // The choice is stored as an int under the font key, and this choice must store 4.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(editor).getInt("font", 0))
        editor.findViewById<EditText>(R.id.editText).setText("draft")
        editor.onBackPressed()
        assertFalse(editor.isFinishing) // unsaved changes: it asks first
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); AppDriver.idle()
        // The positive button leaves without saving: the activity finishes and the file still
        // holds x.
        assertTrue(editor.isFinishing)
        assertEquals("x", File(dir, "note.txt").readText())
    }
}

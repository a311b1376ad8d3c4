/*
 * Robolectric tests of the home screen's category tiles. Each test writes files under external
 * storage, starts the app, taps a tile and compares the names of the rows shown. Helpers change
 * the sort order, pull to refresh and go back, each followed by idling so the loaders finish. The
 * public directories are redirected to the storage root, so folders such as DCIM/Camera and
 * Pictures/Screenshots sit where the scans look. The expected lists fix what each category keeps:
 * extensions, camera and screenshot subsets, only today's files in Recent files, and no folders
 * marked by .nomedia or under Android.
 */
package com.zenmevik.explorer

import android.os.Environment
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenmevik.explorer.activities.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The home tiles' category lists (the Get*Task loaders and MainActivity's folder tiles) on files placed in storage. */
@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    /**
     * A getter, so each read asks Environment afresh instead of keeping the directory from
     * construction.
     */
    private val root get() = Environment.getExternalStorageDirectory()

    /** DCIM, Pictures and Download lie under external storage, as on a device. */
    @Before
    fun storage() {
        // Makes every public directory resolve under the storage root itself, so DCIM is
        // root/DCIM.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    }

    /**
     * Each file holds its own relative path as content; parent folders are created as needed.
     */
    private fun put(vararg paths: String) = paths.forEach { File(root, it).apply { parentFile!!.mkdirs(); writeText(it) } }

    private fun open(main: MainActivity, tile: Int): List<String> {
        // Three seconds of idling let the category scan finish before the rows are read.
        AppDriver.tap(main, main.getString(tile)); AppDriver.idle(3)
        return AppDriver.rows(main)
    }

    private fun back(main: MainActivity) { main.backPressed(); AppDriver.idle(3) }

    private fun sortBy(main: MainActivity, button: Int) {
        // Opens the sort dialog, picks the radio button and confirms.
        main.menu.performIdentifierAction(R.id.sort_mode, 0); AppDriver.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RadioButton>(button)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); AppDriver.idle(2)
    }

    /** Pull-to-refresh, as the swipe gesture calls it. */
    private fun pull(main: MainActivity) {
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it
        // directly runs the refresh without a touch gesture.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(main.refreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh(); AppDriver.idle(2)
    }

    @Test
    fun noMemoryCardNoTile() {
        val main = AppDriver.start()
        // Robolectric reports no removable card, so the memory-card tile is left out and the home
        // list has 13 rows.
        assertFalse(MainActivity.hasSdCard())
        assertFalse(main.getString(R.string.memory_card) in AppDriver.rows(main))
        assertEquals(13, AppDriver.rows(main).size)
    }

    @Test
    fun imagesAllCameraScreenshotsOpenSelectSort() {
        put("DCIM/Camera/cam.jpg", "Pictures/Screenshots/shot.png", "Pics/p.png", "Pics/note.txt")
        val main = AppDriver.start()
        // note.txt is not an image, so only the three pictures from three folders show, sorted by
        // name.
        assertEquals(listOf("cam.jpg", "p.png", "shot.png"), open(main, R.string.images))
        assertEquals("Images", main.toolbar.title.toString())
        sortBy(main, R.id.name_sort_desc)
        assertEquals(listOf("shot.png", "p.png", "cam.jpg"), AppDriver.rows(main))
        // In selection mode the title counts selected over total: one tap gives 1/3 and select-all
        // gives 3/3.
        AppDriver.menu(main, R.id.selection); AppDriver.tap(main, "p.png")
        assertEquals("1/3", main.toolbar.title.toString())
        AppDriver.menu(main, R.id.selectAll)
        assertEquals("3/3", main.toolbar.title.toString())
        // Back leaves selection mode and restores the category title.
        back(main)
        assertEquals("Images", main.toolbar.title.toString())
        AppDriver.tap(main, "cam.jpg")
        assertEquals("image/*", shadowOf(main).nextStartedActivity.type)
        // Opening an image also makes selectedPaths equal the category's image list.
        assertEquals(FileTypes.imagesPath, FileTypes.selectedPaths)
        back(main)
        // Photos keeps only images under DCIM/Camera.
        assertEquals(listOf("cam.jpg"), open(main, R.string.photos))
        assertEquals("Photos", main.toolbar.title.toString())
        // A refresh keeps both the Photos subset and its title rather than reloading all images.
        pull(main)
        assertEquals("Photos", main.toolbar.title.toString())
        assertEquals(listOf("cam.jpg"), AppDriver.rows(main))
        back(main)
        assertEquals(listOf("shot.png"), open(main, R.string.screenshots))
        assertEquals("Screenshots", main.toolbar.title.toString())
    }

    @Test
    fun videosAllAndCamera() {
        put("DCIM/Camera/clip.mp4", "DCIM/Camera/cam.jpg", "Movies/film.mkv")
        val main = AppDriver.start()
        assertEquals(listOf("clip.mp4", "film.mkv"), open(main, R.string.videos))
        assertEquals("Videos", main.toolbar.title.toString())
        // camera_videos narrows the list to videos under DCIM/Camera; cam.jpg there is not a
        // video.
        AppDriver.menu(main, R.id.camera_videos); AppDriver.idle(2)
        assertEquals(listOf("clip.mp4"), AppDriver.rows(main))
        sortBy(main, R.id.name_sort_desc)
        // Sorting after the filter keeps the filter applied.
        assertEquals(listOf("clip.mp4"), AppDriver.rows(main))
        AppDriver.tap(main, "clip.mp4")
        assertEquals("video/*", shadowOf(main).nextStartedActivity.type)
    }

    @Test
    fun music() {
        put("Music/song.mp3", "Music/cover.jpg", "Podcasts/talk.ogg")
        val main = AppDriver.start()
        // cover.jpg is left out, and talk.ogg under Podcasts counts as music.
        assertEquals(listOf("song.mp3", "talk.ogg"), open(main, R.string.music))
        assertEquals("Music", main.toolbar.title.toString())
    }

    @Test
    fun documentsAndTheirFilters() {
        put("Docs/a.txt", "Docs/b.pdf", "Docs/c.docx", "Docs/d.html", "Docs/e.xml", "Docs/f.xlsx", "Docs/g.pptx", "Docs/h.mp3")
        val main = AppDriver.start()
        // h.mp3 is the only file that is not a document.
        assertEquals(listOf("a.txt", "b.pdf", "c.docx", "d.html", "e.xml", "f.xlsx", "g.pptx"), open(main, R.string.documents))
        assertEquals("Documents", main.toolbar.title.toString())
        assertTrue("pull-to-refresh is on", main.refreshLayout.isEnabled)
        // Each filter menu item narrows the list to one kind of document, here one file each.
        val filters = mapOf(R.id.text_files to "a.txt", R.id.html_files to "d.html", R.id.xml_files to "e.xml",
            R.id.word_files to "c.docx", R.id.excel_files to "f.xlsx", R.id.pdf_files to "b.pdf", R.id.powerpoint_files to "g.pptx")
        for ((filter, file) in filters) {
            AppDriver.menu(main, filter); AppDriver.idle(2)
            assertEquals(listOf(file), AppDriver.rows(main))
        }
        AppDriver.menu(main, R.id.pdf_files); AppDriver.idle(2)
        pull(main)
        // The PDF filter survives a refresh.
        assertEquals(listOf("b.pdf"), AppDriver.rows(main))
        // i.pdf is created without the app's knowledge; the re-sort shows it, first under
        // descending names.
        put("Docs/i.pdf")
        sortBy(main, R.id.name_sort_desc)
        assertEquals(listOf("i.pdf", "b.pdf"), AppDriver.rows(main))
        // Leaving a selection, and closing a search, reload the PDFs
        AppDriver.menu(main, R.id.selection); put("Docs/j.pdf"); back(main)
        assertEquals(listOf("j.pdf", "i.pdf", "b.pdf"), AppDriver.rows(main))
        AppDriver.menu(main, R.id.search)
        (main.searchView.getChildAt(0) as EditText).apply { setText("b"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertEquals(listOf("b.pdf"), AppDriver.rows(main))
        put("Docs/k.pdf"); back(main)
        assertEquals(listOf("k.pdf", "j.pdf", "i.pdf", "b.pdf"), AppDriver.rows(main))
        // and so does unchecking the last item selected
        AppDriver.longPress(main, "b.pdf"); put("Docs/l.pdf"); AppDriver.tap(main, "b.pdf"); AppDriver.idle(2)
        // l.pdf, written before the last uncheck, appears after it.
        assertEquals(listOf("l.pdf", "k.pdf", "j.pdf", "i.pdf", "b.pdf"), AppDriver.rows(main))
        back(main)
        // Back at Documents with no filter: a to g plus i to l make eleven files.
        assertEquals(11, open(main, R.string.documents).size)
    }

    @Test
    fun scansKeepNamesThatExtendAnother() {
        // Each pair has one extension that extends the other by a letter, docx with doc and 3gpp
        // with 3gp, so both forms must come through the scans.
        val names = listOf("a", "b", "c").flatMap { listOf("$it.docx", "$it.doc") }
        val videos = listOf("a", "b", "c").flatMap { listOf("$it.3gpp", "$it.3gp") }
        put(*(names + videos).map { "Docs/$it" }.toTypedArray())
        val main = AppDriver.start()
        // Compared after sorting, since only membership is checked.
        assertEquals(names.sorted(), open(main, R.string.documents).sorted())
        back(main)
        assertEquals(videos.sorted(), open(main, R.string.videos).sorted())
        back(main)
        // Recent files holds all twelve, since all were written today.
        assertEquals((names + videos).sorted(), open(main, R.string.recent_files).sorted())
    }

    @Test
    fun archivesAndApk() {
        put("Backup/z.zip", "Backup/old.7z", "Apps/app.apk")
        val main = AppDriver.start()
        // Both 7z and zip archives are listed; the apk goes only to its own tile.
        assertEquals(listOf("old.7z", "z.zip"), open(main, R.string.archives))
        assertEquals("Archives", main.toolbar.title.toString())
        back(main)
        assertEquals(listOf("app.apk"), open(main, R.string.apk))
        assertEquals("APK", main.toolbar.title.toString())
    }

    @Test
    fun recentFilesAreTodays() {
        put("Docs/new.txt", "Docs/old.txt")
        // old.txt gets a fixed modification time instead of now, which the assertion requires to
        // fall outside today.
        File(root, "Docs/old.txt").setLastModified(1_500_000_000_000)
        val main = AppDriver.start()
        assertEquals(listOf("new.txt"), open(main, R.string.recent_files))
        assertEquals("Recent files", main.toolbar.title.toString())
    }

    @Test
    fun downloadsAndBluetooth() {
        put("Download/d.txt", "Bluetooth/bt.txt")
        val main = AppDriver.start()
        assertEquals(listOf("d.txt"), open(main, R.string.downloads))
        assertEquals("Downloads", main.toolbar.title.toString())
        back(main)
        assertEquals(listOf("bt.txt"), open(main, R.string.bluetooth))
        assertEquals("Bluetooth", main.toolbar.title.toString())
    }

    @Test
    fun noMediaAndAndroidFoldersAreSkipped() {
        // Hidden holds a .nomedia file, so its own files are skipped while its Inner subfolder is
        // still scanned; nothing under Android is listed.
        put("Pics/p.jpg", "Pics/a.mp3", "Pics/d.pdf", "Hidden/.nomedia", "Hidden/h.jpg", "Hidden/h.mp3", "Hidden/h.pdf",
            "Hidden/Inner/i.jpg", "Android/data/x.jpg", "Android/data/x.mp3", "Android/data/x.pdf")
        val main = AppDriver.start()
        assertEquals(listOf("i.jpg", "p.jpg"), open(main, R.string.images))
        back(main)
        assertEquals(listOf("a.mp3"), open(main, R.string.music))
        back(main)
        assertEquals(listOf("d.pdf"), open(main, R.string.documents))
        back(main)
        // Recent files applies the same skips across all file types.
        assertEquals(listOf("i.jpg", "p.jpg", "a.mp3", "d.pdf").sorted(), open(main, R.string.recent_files).sorted())
    }
}

/*
 * Exercises the main screen under Robolectric through taps, back presses, menu picks and dialogs.
 * It covers internal storage, the home tiles and theme, opening files by type, the order of back
 * presses, pull to refresh, view and sort options, and search in folders, categories and
 * favourites. Tests build files under the emulated external storage. They check the toolbar title
 * and subtitle, the listed rows, the stored preferences and the intents the activity starts.
 * Folder rows are entered through enter, which waits in real time because the listing runs off the
 * main thread. pull fires the refresh listener directly.
 */
package com.zenmevik.explorer

import android.content.Intent
import android.os.Environment
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.zenmevik.explorer.activities.SettingsActivity
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.favorites.Favorite
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val root get() = Environment.getExternalStorageDirectory()

    /** The app's state objects outlive a test in Robolectric's class loader; a new process starts them empty. */
    /** Picks a menu item as the toolbar does: the item's own click listener first, then the activity. */
    private fun pick(main: MainActivity, id: Int) {
        // Visibility is asserted first, so a test fails wherever a user could not reach the item.
        assertTrue("menu item shown", main.menu.findItem(id).isVisible)
        main.menu.performIdentifierAction(id, 0); AppDriver.idle()
    }

    /** Submits the query typed into the open search overlay from the keyboard. */
    private fun search(main: MainActivity, query: String): List<String> {
        assertTrue(main.searchView.isSearchOpen)
        // The open search overlay's first child is its text box, and the search editor action
        // submits the query as the keyboard's search key would.
        val box = main.searchView.getChildAt(0) as EditText
        box.setText(query); box.onEditorAction(EditorInfo.IME_ACTION_SEARCH); AppDriver.idle(2)
        return AppDriver.rows(main)
    }

    /** Taps a folder row; the folder is listed in the background while the menu update waits 50 ms on the main thread. */
    private fun enter(main: MainActivity, text: String) {
        // The list is laid out first so that its row views exist to be matched by text.
        AppDriver.layout(main)
        val list = main.findViewById<RecyclerView>(R.id.recycler_main)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textView_recycler).text.toString() == text }.performClick()
        // Real time passes well beyond the 50 ms wait before the queued main-thread work is run,
        // so both the listing and the menu update are done.
        Thread.sleep(300); AppDriver.idle()
    }

    /** Pulls the list down, as far as the layout lets the user. */
    private fun pull(main: MainActivity) {
        // A disabled layout could not be pulled by the user, so the test fails rather than
        // refreshing anyway.
        assertTrue("pull to refresh enabled", main.refreshLayout.isEnabled)
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // runs what a completed swipe would, without simulating the gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(main.refreshLayout, "mListener").onRefresh()
        AppDriver.idle()
    }

    private fun openDocs(): MainActivity {
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        enter(main, "Docs")
        return main
    }

    @Test
    fun browseInternalStorage() {
        val root = Environment.getExternalStorageDirectory()
        File(root, "Docs/inner").mkdirs()
        File(root, "Docs/note.txt").writeText("hi")
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        assertTrue(AppDriver.rows(main).toString(), "Docs" in AppDriver.rows(main))
        AppDriver.tap(main, "Docs")
        assertEquals(listOf("inner", "note.txt"), AppDriver.rows(main))
        assertEquals("Docs", main.toolbar.title.toString())
    }

    @Test
    fun startsInDarkThemeWhenSet() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putBoolean("is_dark_mode", true).commit()
        // The is_dark_mode preference is read when the activity starts and picks DarkTheme instead
        // of the default WhiteTheme.
        assertEquals(R.style.DarkTheme, AppDriver.start().themeId)
    }

    @Test
    fun homeShowsItsTilesWithIcons() {
        val main = AppDriver.start()
        // Thirteen tiles come in this order, with internal storage last; the back test later
        // counts the same 13 rows on home.
        val names = intArrayOf(R.string.downloads, R.string.bluetooth, R.string.photos, R.string.screenshots,
            R.string.images, R.string.videos, R.string.music, R.string.documents, R.string.archives, R.string.apk,
            R.string.recent_files, R.string.favorites, R.string.sdcard)
        // No memory card under Robolectric, so its tile is left out.
        assertEquals(names.map { main.getString(it) }, AppDriver.rows(main))
        assertEquals(R.style.WhiteTheme, main.themeId)
        assertEquals(main.getString(R.string.app_name), main.toolbar.title.toString())
        val list = main.findViewById<RecyclerView>(R.id.recycler_main)
        // Every tile's icon view must hold a drawable.
        for (i in 0 until list.childCount) assertNotNull(list.getChildAt(i).findViewById<ImageView>(R.id.imageView1).drawable)
    }

    @Test
    fun tappedFilesOpenByType() {
        File(root, "Docs").mkdirs()
        File(root, "Docs/note.txt").writeText("hi")
        File(root, "Docs/pic.png").writeBytes(ByteArray(8))
        File(root, "Docs/book.pdf").writeBytes(ByteArray(8))
        File(root, "Docs/app.apk").writeBytes(ByteArray(8))
        val main = openDocs()
        AppDriver.tap(main, "note.txt")
        val text = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/*", text.action to text.type)
        assertEquals(File(root, "Docs/note.txt").absolutePath, text.getStringExtra("text"))
        AppDriver.tap(main, "pic.png")
        assertEquals("image/*", shadowOf(main).nextStartedActivity.type)
        AppDriver.tap(main, "book.pdf")
        assertEquals("application/pdf", shadowOf(main).nextStartedActivity.type)
        AppDriver.tap(main, "app.apk")
        val apk = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.install), apk.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
    }

    @Test
    fun backGoesUpThenHomeThenExits() {
        File(root, "Docs/inner").mkdirs()
        val main = openDocs()
        main.onBackPressed(); AppDriver.idle()
        // One back from Docs shows the storage root, and a second shows the 13 home tiles.
        assertEquals(main.getString(R.string.sdcard), main.toolbar.title.toString())
        assertTrue("Docs" in AppDriver.rows(main))
        main.onBackPressed(); AppDriver.idle()
        assertEquals(main.getString(R.string.app_name), main.toolbar.title.toString())
        assertEquals(13, AppDriver.rows(main).size)
        main.onBackPressed()
        // On home the first press only shows the exit toast, and the second press finishes the
        // activity.
        assertEquals(main.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backRules() {
        File(root, "Docs/inner").mkdirs()
        File(root, "Docs/note.txt").writeText("hi")
        val main = openDocs()
        // An open search closes first and the folder stays
        pick(main, R.id.search)
        // Back closes the open search overlay without leaving Docs.
        main.onBackPressed(); AppDriver.idle()
        assertFalse(main.searchView.isSearchOpen)
        assertEquals("Docs", main.toolbar.title.toString())
        // A selection is left first and the folder stays
        AppDriver.longPress(main, "note.txt")
        assertTrue(main.isSelectionMode)
        // Back leaves selection mode, and the rows stay those of Docs.
        main.onBackPressed(); AppDriver.idle()
        assertFalse(main.isSelectionMode)
        assertEquals(listOf("inner", "note.txt"), AppDriver.rows(main))
        // On home, a second press after the 3.5 s window asks again instead of finishing
        main.onBackPressed(); AppDriver.idle(); main.onBackPressed(); AppDriver.idle()
        // Counting toasts before the press shows that it raised another exit prompt instead of
        // finishing.
        val shown = ShadowToast.shownToastCount()
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun pullToRefreshReloadsFolder() {
        File(root, "Docs").mkdirs()
        File(root, "Docs/a.txt").writeText("a")
        val main = openDocs()
        File(root, "Docs/b.txt").writeText("b")
        pull(main)
        // The file written after Docs opened appears once pulled, and the spinner is stopped
        // again.
        assertEquals(listOf("a.txt", "b.txt"), AppDriver.rows(main))
        assertFalse(main.refreshLayout.isRefreshing)
        // Rows already shown are made anew: a file that sorts first added, the others deleted
        File(root, "Docs/0.txt").writeText("0"); File(root, "Docs/a.txt").delete(); File(root, "Docs/b.txt").delete()
        pull(main)
        assertEquals(listOf("0.txt"), AppDriver.rows(main))
        // The subtitle recounts the reloaded rows: one file, no folders.
        assertEquals("Files: 1, folders: 0", main.toolbar.subtitle.toString())
        // A category reloads its scan
        main.onBackPressed(); AppDriver.idle(); main.onBackPressed(); AppDriver.idle()
        AppDriver.tap(main, main.getString(R.string.archives)); AppDriver.idle(2)
        File(root, "Docs/c.zip").writeBytes(ByteArray(4))
        // The category rescans storage and finds c.zip in Docs, though it was created after the
        // tile was opened.
        pull(main); AppDriver.idle(2)
        assertEquals(listOf("c.zip"), AppDriver.rows(main))
    }

    @Test
    fun viewOptions() {
        File(root, "Docs/zdir").mkdirs()
        File(root, "Docs/a.txt").writeText("a")
        File(root, "Docs/.hid").writeText("h")
        val main = openDocs()
        pick(main, R.id.list_view)
        // Each view pick is stored in settings and applied to the shown folder at once.
        assertTrue(main.settings.getBoolean("is_list_view", false))
        assertFalse(main.recView.layoutManager is GridLayoutManager)
        pick(main, R.id.folders_first)
        assertEquals(listOf("zdir", "a.txt"), AppDriver.rows(main))
        pick(main, R.id.hidden)
        assertEquals(listOf("zdir", ".hid", "a.txt"), AppDriver.rows(main))
        pick(main, R.id.show_extension)
        assertFalse(main.settings.getBoolean("is_show_extension", true))
        // With extensions hidden, a.txt is listed as a.
        assertTrue(AppDriver.rows(main).toString(), "a" in AppDriver.rows(main))
        pick(main, R.id.grid_view)
        assertTrue(main.recView.layoutManager is GridLayoutManager)
        pick(main, R.id.home)
        assertEquals(main.getString(R.string.app_name), main.toolbar.title.toString())
        pick(main, R.id.settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun listViewKeepsItsGridToggleAfterACancelledCopy() {
        File(root, "Docs").mkdirs()
        File(root, "Docs/a.txt").writeText("a")
        val main = openDocs()
        pick(main, R.id.list_view)
        AppDriver.longPress(main, "a.txt")
        main.fab.performClick(); AppDriver.idle(2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); AppDriver.idle()
        // Cancelling the waiting copy rebuilds the menu, and in list view it must still offer the
        // grid toggle rather than the list one.
        pick(main, R.id.cancel_copy)
        assertTrue(main.menu.findItem(R.id.grid_view).isVisible)
        assertFalse(main.menu.findItem(R.id.list_view).isVisible)
    }

    @Test
    fun folderRemovedWhileShownSwitchesLayout() {
        File(root, "Docs").mkdirs()
        File(root, "Docs/a.txt").writeText("a")
        val main = openDocs()
        // The shown folder disappears from disk before the menu pick.
        File(root, "Docs").deleteRecursively()
        pick(main, R.id.list_view)
        // The layout still switches, and the title keeps the folder's name.
        assertFalse(main.recView.layoutManager is GridLayoutManager)
        assertEquals("Docs", main.toolbar.title.toString())
    }

    @Test
    fun searchFindsByNameInSubfolders() {
        File(root, "Docs/inner").mkdirs()
        File(root, "Docs/inner/note2.txt").writeText("x")
        File(root, "Docs/note.txt").writeText("x")
        File(root, "Docs/other.txt").writeText("x")
        val main = openDocs()
        pick(main, R.id.search)
        // Matching ignores case and, by default, reaches into subfolders: NOTE finds note.txt and
        // inner/note2.txt but not other.txt.
        assertEquals(listOf("note.txt", "note2.txt"), search(main, "NOTE"))
        main.onBackPressed(); AppDriver.idle()
        pick(main, R.id.search)
        pick(main, R.id.search_in_subfolders)
        // Turning the subfolder option off stores false and limits matches to Docs itself.
        assertFalse(main.settings.getBoolean("is_search_in_subfolders", true))
        assertEquals(listOf("note.txt"), search(main, "note"))
    }

    @Test
    fun searchFiltersCategoryAndFavourites() {
        for (name in listOf("a.zip", "b.zip")) File(root, "Z/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4)) }
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.archives)); AppDriver.idle(2)
        pick(main, R.id.search)
        // In the archives category the query filters the scanned list, and B matches only b.zip.
        assertEquals(listOf("b.zip"), search(main, "B"))
        // The first back closes search, and the second leaves the category for home.
        main.onBackPressed(); AppDriver.idle(2); main.onBackPressed(); AppDriver.idle()
        // Both archives are written straight into the favourites database before the tile is
        // opened.
        for (name in listOf("a.zip", "b.zip")) FavoritesDbHelper(main).addFavorite(Favorite(name, File(root, "Z/$name").path))
        AppDriver.tap(main, main.getString(R.string.favorites))
        // The tile's menu update leaves search hidden in the favourites; a pull to refresh shows it
        pull(main)
        pick(main, R.id.search)
        // Of the two favourites, only a.zip contains an a.
        assertEquals(listOf("a.zip"), search(main, "a"))
    }

    @Test
    fun sortModesThroughTheDialog() {
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        val jan1 = 1577836800000L
        // name, extension, date (Jan 20, Mar 3, Apr 10, Feb 15: the days of the month order them otherwise) and size
        val specs = listOf(Triple("a.zip", 62, 2), Triple("b.txt", 19, 4), Triple("c.doc", 100, 3), Triple("d.png", 45, 1))
        for ((name, days, size) in specs) File(root, "Docs/$name").apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(jan1 + days * day)
        }
        // Each string gives first letters in the expected order. By date the day offsets 19 (b),
        // 45 (d), 62 (a) and 100 (c) give bdac. By size 1 (d), 2 (a), 3 (c) and 4 (b) give dacb.
        // By extension doc, png, txt and zip give cdba. Each descending mode is the reverse.
        val expected = listOf("abcd", "dcba", "bdac", "cadb", "dacb", "bcad", "cdba", "abdc")
        val buttons = intArrayOf(R.id.name_sort, R.id.name_sort_desc, R.id.date_sort, R.id.date_sort_desc,
            R.id.size_sort, R.id.size_sort_desc, R.id.type_sort, R.id.type_sort_desc)
        val main = openDocs()
        for (mode in 0..7) {
            pick(main, R.id.sort_mode)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<RadioButton>(buttons[mode])!!.performClick()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); AppDriver.idle()
            // The dialog stores the index of the chosen radio button, in the order of buttons.
            assertEquals(mode, main.settings.getInt("sort_mode", -1))
            assertEquals("mode $mode", expected[mode], AppDriver.rows(main).joinToString("") { it.take(1) })
            // Favourites and categories sort their path lists by the same rule
            val paths = specs.map { File(root, "Docs/${it.first}").absolutePath }.toMutableList()
            // sortList takes no mode, so it must follow the sort_mode just stored, and it reorders
            // the list in place.
            FileActions().sortList(paths)
            assertEquals("list mode $mode", expected[mode], paths.joinToString("") { File(it).name.take(1) })
        }
    }
}

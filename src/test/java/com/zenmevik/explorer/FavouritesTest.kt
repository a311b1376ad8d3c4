/*
 * End-to-end tests of favourites. One test adds a selection from the file list and opens the
 * Favorites tile, whose section key is "/fav". It then opens, searches, removes and clears the
 * favourites there. The other test adds a favourite from the text viewer's toolbar. Database
 * contents are read through a fresh FavoritesDbHelper.
 */
package com.zenmevik.explorer

import android.os.Environment
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.zenmevik.explorer.activities.TextEditorActivity
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FavouritesTest {
    private val root = Environment.getExternalStorageDirectory()

    /** Idles until the favourites database holds the names wanted (the app writes it on a background dispatcher). */
    private fun favourites(db: FavoritesDbHelper, wanted: List<String>): List<String> {
        // Returns early once the names match; after 20 rounds it returns what is stored, so a
        // failing assertion shows the difference.
        repeat(20) { if (db.getFavorites().map { it.name } == wanted) return wanted; AppDriver.idle() }
        return db.getFavorites().map { it.name }
    }

    /**
     * Docs holds a.txt and b.txt, and the app is left showing Docs.
     */
    private fun openDocs(): com.zenmevik.explorer.activities.main.MainActivity {
        File(root, "Docs").mkdirs()
        File(root, "Docs/a.txt").writeText("a")
        File(root, "Docs/b.txt").writeText("b")
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Docs")
        return main
    }

    @Test
    fun addFromMainListRemoveClear() {
        val main = openDocs()
        AppDriver.longPress(main, "a.txt")
        AppDriver.tap(main, "b.txt")
        AppDriver.menu(main, R.id.addToFavorites)
        val db = FavoritesDbHelper(main)
        assertEquals(listOf("a.txt", "b.txt"), favourites(db, listOf("a.txt", "b.txt")))
        AppDriver.menu(main, R.id.cancel_select)
        // Cancelling the selection and pressing back twice, from Docs and then from the storage
        // root, returns to the home tiles.
        main.backPressed(); main.backPressed(); AppDriver.idle()
        AppDriver.tap(main, main.getString(R.string.favorites))
        assertEquals("/fav", AppState.homePath)
        assertEquals(listOf("a.txt", "b.txt"), AppDriver.rows(main))
        assertTrue(listOf(R.id.search, R.id.selection, R.id.clear_fav).all { main.menu.findItem(it).isVisible })
        AppDriver.tap(main, "b.txt")
        // Opening a text favourite starts an intent whose text extra carries the file's full path.
        assertEquals(File(root, "Docs/b.txt").path, shadowOf(main).nextStartedActivity.getStringExtra("text"))
        AppDriver.menu(main, R.id.search)
        (main.searchView.getChildAt(0) as EditText).apply { setText("b"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertEquals(listOf("b.txt"), AppDriver.rows(main))
        // Back closes the search and both favourites show again.
        main.backPressed(); AppDriver.idle()
        assertEquals(listOf("a.txt", "b.txt"), AppDriver.rows(main))

        AppDriver.longPress(main, "a.txt")
        AppDriver.menu(main, R.id.remove_from_favorites)
        // Removal reaches both the database and the list shown.
        assertEquals(listOf("b.txt"), favourites(db, listOf("b.txt")))
        assertEquals(listOf("b.txt"), AppDriver.rows(main))

        AppDriver.menu(main, R.id.clear_fav)
        // Clearing empties the database and the list.
        assertEquals(0, db.getFavorites().size)
        assertEquals(listOf<String>(), AppDriver.rows(main))
    }

    @Test
    fun addFromTextViewer() {
        val main = openDocs()
        AppDriver.tap(main, "b.txt")
        val opened = shadowOf(main).nextStartedActivity
        // The intent from the tap is built into a real TextEditorActivity, since Robolectric only
        // records started activities.
        val editor = Robolectric.buildActivity(TextEditorActivity::class.java, opened).setup().get()
        editor.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.addToFavorites, 0)
        assertEquals(listOf("b.txt"), favourites(FavoritesDbHelper(main), listOf("b.txt")))
        // The stored path is the file's full path under storage, not just its name.
        assertEquals(File(root, "Docs/b.txt").path, FavoritesDbHelper(main).getFavorites()[0].path)
    }
}

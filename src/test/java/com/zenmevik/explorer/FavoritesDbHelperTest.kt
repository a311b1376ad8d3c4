/*
 * Exercises FavoritesDbHelper directly on the Robolectric application's database: favourites come
 * back in the order added and keep their names, removal by path deletes only the matching row, and
 * clearing leaves none.
 */
package com.zenmevik.explorer

import org.robolectric.RuntimeEnvironment
import com.zenmevik.explorer.favorites.Favorite
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesDbHelperTest {
    @Test
    fun addListRemoveClear() {
        val db = FavoritesDbHelper(RuntimeEnvironment.getApplication())
        db.addFavorite(Favorite("a.txt", "/sdcard/a.txt"))
        db.addFavorite(Favorite("b.txt", "/sdcard/b.txt"))
        db.addFavorite(Favorite("c", "/sdcard/c"))
        assertEquals(listOf("/sdcard/a.txt", "/sdcard/b.txt", "/sdcard/c"), db.getFavorites().map { it.path })
        assertEquals("b.txt", db.getFavorites()[1].name)
        // Removal is keyed by path; the names play no part.
        db.removeFavorite("/sdcard/b.txt")
        assertEquals(listOf("/sdcard/a.txt", "/sdcard/c"), db.getFavorites().map { it.path })
        db.clearFavorites()
        assertEquals(0, db.getFavorites().size)
    }
}

/*
 * Removes favorite paths from the favorites database one at a time and reports each outcome with a
 * toast. The database calls run on the caller's dispatcher, and only the toasts switch to
 * Dispatchers.Main. An empty list removes nothing and shows no toast.
 */
package com.zenmevik.explorer.activities.main

import android.database.sqlite.SQLiteException
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeFavorites(favorites: List<String>, favoritesDb: FavoritesDbHelper,
               activity: MainActivity) {
    for(path in favorites) {
        // Each path has its own try, so one failed removal shows its error and the loop still goes
        // on to the next path.
        try {
            favoritesDb.removeFavorite(path)
            withContext(Dispatchers.Main) {
                MessageToast(
                    activity,
                    activity.getString(R.string.files_fav_remove_success)
                )
            }
        } catch (e: SQLiteException) {
            withContext(Dispatchers.Main) {
                // Falls back to the generic unknown-error string when the exception carries no
                // message.
                MessageToast(
                    activity,
                    e.message ?: activity.getString(R.string.unknown_error)
                )
            }
        }
    }
}

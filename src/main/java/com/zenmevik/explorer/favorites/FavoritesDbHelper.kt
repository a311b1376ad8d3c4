/*
 * Persists favorites as name and path rows in a single SQLite table at schema version 1. Each
 * public method opens its own connection, does one insert, query or delete, and closes it before
 * returning, so the calls need no set-up order. Reads rebuild Favorite objects row by row from the
 * cursor.
 */
package com.zenmevik.explorer.favorites

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class FavoritesDbHelper(context: Context) : SQLiteOpenHelper(context, databaseName, null, 1) {
    companion object {
        private const val databaseName = "Favorites.db"
    }
    override fun onCreate(db: SQLiteDatabase?) {
        // Column names here must match the literals used by the inserts, deletes and cursor
        // lookups below.
        val createTable = "CREATE TABLE " + "Favorites" + " (" + "id" + " INTEGER PRIMARY KEY DEFAULT 1, " + "Name" + " TEXT, " + "Path" + " TEXT)"
        db?.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    fun addFavorite(favorite: Favorite) {
        val sqLiteDatabase = writableDatabase
        val values = ContentValues()
        values.put("Name", favorite.name)
        values.put("Path", favorite.path)
        sqLiteDatabase.insert("Favorites", null, values)
        sqLiteDatabase.close()
    }

    fun getFavorites(): List<Favorite> {
        // The list is declared read-only, so rows are added through a cast to ArrayList; an empty
        // table returns an empty list.
        val list: List<Favorite> = ArrayList()
        val sqLiteDatabase = readableDatabase
        val cursor = sqLiteDatabase.rawQuery("Select * from " + "Favorites", null)
        if (cursor.moveToFirst()) {
            do {
                val favorite = Favorite()
                favorite.setId(cursor.getString(cursor.getColumnIndex("id")).toInt())
                favorite.path = cursor.getString(cursor.getColumnIndex("Path"))
                favorite.name = cursor.getString(cursor.getColumnIndex("Name"))
                (list as ArrayList<Favorite>).add(favorite)
            } while (cursor.moveToNext())
        }
        cursor.close()
        sqLiteDatabase.close()
        return list
    }

    fun removeFavorite(path: String) {
        val sqLiteDatabase = writableDatabase
        val cursor = sqLiteDatabase.rawQuery("Select * from " + "Favorites", null)
        // Removes every row whose path matches exactly, so duplicate entries for one path all go
        // at once; a path with no row deletes nothing.
        sqLiteDatabase.delete("Favorites", "Path =?", arrayOf(path))
        cursor.close()
        sqLiteDatabase.close()
    }

    fun clearFavorites() {
        val sqLiteDatabase = writableDatabase
        sqLiteDatabase.delete("Favorites", null, null)
        sqLiteDatabase.close()
    }
}

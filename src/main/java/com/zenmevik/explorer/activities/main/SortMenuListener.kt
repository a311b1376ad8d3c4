/*
 * Menu item listener that opens the sort dialog through a new FileActions and always consumes the
 * click.
 */
package com.zenmevik.explorer.activities.main

import android.view.MenuItem
import com.zenmevik.explorer.FileActions

object SortMenuListener : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        FileActions().showSortDialog()
        return true
    }
}

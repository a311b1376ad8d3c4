/*
 * Menu item listener that starts a rename through a new FileActions and always reports the click
 * as handled.
 */
package com.zenmevik.explorer.activities.main

import android.view.MenuItem
import com.zenmevik.explorer.FileActions

object RenameItemMenuListener : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?) = run {
        FileActions().renameItem()
        true
    }
}

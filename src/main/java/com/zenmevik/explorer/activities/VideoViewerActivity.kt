package com.zenmevik.explorer.activities

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.BrowserViewModel
import kotlinx.coroutines.delay

class VideoViewerActivity : AppCompatActivity() {

    /**
     * Stateless singleton: the button only dismisses the dialog, and the button index is ignored.
     */
    private object CloseDialogListener : DialogInterface.OnClickListener
    {
        override fun onClick(di: DialogInterface, i: Int)
        {
            di.dismiss()
        }
    }

    private object DismissDialogListener : DialogInterface.OnClickListener
    {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Syncs the main menu with the video list: items that act on videos show only when the list is
     * non-empty.
     */
    private class CheckVideoListCountTask {
        suspend fun execute()
        {
            // Waits 50 ms before reading settings and menu state.
            delay(50)

            val mainActivity = MainActivity.get()
            val pref = mainActivity?.getSettings()
            // The null-safe comparison makes a missing activity or settings read as grid view.
            val isListView = pref?.getBoolean("is_list_view", false) == true

            // Only the toggle to the other layout is updated.
            if(isListView)
            {
                MainActivity.get()?.menu?.findItem(R.id.grid_view)?.isVisible =
                    BrowserViewModel.get()?.videoList?.size!! > 0
            } else
            {
                MainActivity.get()?.menu?.findItem(R.id.list_view)?.isVisible =
                    BrowserViewModel.get()?.videoList?.size!! > 0
            }
            MainActivity.get()?.menu?.findItem(R.id.search)?.isVisible =
                BrowserViewModel.get()?.videoList?.size!! > 0
            // Home stays visible even when the list is empty.
            MainActivity.get()?.menu?.findItem(R.id.home)?.isVisible = true
            MainActivity.get()?.menu?.findItem(R.id.clear_fav)?.isVisible =
                BrowserViewModel.get()?.videoList?.size!! > 0
            MainActivity.get()?.menu?.findItem(R.id.selection)?.isVisible =
                BrowserViewModel.get()?.videoList?.size!! > 0
            MainActivity.get()?.menu?.findItem(R.id.selectAll)?.isVisible =
                BrowserViewModel.get()?.videoList?.size!! > 0
            MainActivity.get()?.menu?.findItem(R.id.show_extension)?.isVisible =
                BrowserViewModel.get()?.videoList?.size!! > 0
        }
    }
}

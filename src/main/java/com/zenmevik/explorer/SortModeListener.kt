/*
 * Saves the sort order picked from a dialog of eight radio buttons under the "sort_mode"
 * preference, then rebuilds whatever listing is on screen so it uses the new order. The reload
 * branch is chosen by AppState.homePath, and the variant of a category task is picked from
 * AppState flags or from menu check states. The dialog is dismissed only after the reload step.
 */
package com.zenmevik.explorer

import android.content.DialogInterface
import android.widget.RadioButton
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.tasks.GetAPKTask
import com.zenmevik.explorer.tasks.GetArchiveTask
import com.zenmevik.explorer.tasks.GetAudioTask
import com.zenmevik.explorer.tasks.GetDocumentsTask
import com.zenmevik.explorer.tasks.GetImagesTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.tasks.GetVideosTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the eight buttons, each tied to the sort_mode number in its name, and the MainActivity
 * whose settings, menu, toolbar and list it reads and changes.
 */
class SortModeListener(private val sortMode0Button: RadioButton,
                       private val activity: MainActivity, private val sortMode2Button: RadioButton,
                       private val sortMode4Button: RadioButton, private val sortMode6Button: RadioButton,
                       private val sortMode1Button: RadioButton, private val sortMode3Button: RadioButton,
                       private val sortMode5Button: RadioButton, private val sortMode7Button: RadioButton
) : DialogInterface.OnClickListener  {

    override fun onClick (dialog: DialogInterface, which: Int) {
        // Buttons are tested in the order 0, 2, 4, 6, 1, 3, 5, 7, and only the first checked one
        // is saved. If none is checked, the stored mode stays as it was, but the listing below is
        // still reloaded.
        when {
            sortMode0Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 0).apply()
            sortMode2Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 2).apply()
            sortMode4Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 4).apply()
            sortMode6Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 6).apply()
            sortMode1Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 1).apply()
            sortMode3Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 3).apply()
            sortMode5Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 5).apply()
            sortMode7Button.isChecked -> activity.settings.edit()
                .putInt("sort_mode", 7).apply()
        }
        // Reload whatever is currently shown so the new sort order takes effect
        when {
            // Any path outside the listed category names is treated as a real directory. For
            // example, with pathList ending in /storage/emulated/0/Download, that folder is
            // re-read through the shared adapter. "/home" is excluded here and matches no later
            // path branch, so it reloads only if isFavoritesView is set.
            AppState.homePath != "/home" && AppState.homePath != "/images"
                    && AppState.homePath != "/videos" && AppState.homePath != "/audio"
                    && AppState.homePath != "/documents" && AppState.homePath != "/archives"
                    && AppState.homePath != "/apk" && AppState.homePath != "/recent_files"
                    && AppState.homePath != "/fav" -> FilesAdapter.getInstance()?.update(File(FilesAdapter
                        .getInstance()?.pathList!![FilesAdapter.getInstance()?.pathList?.lastIndex!!]))
            AppState.homePath == "/images" -> {
                // All images take precedence over photos, then screenshots. If none is set, the
                // images are not reloaded.
                when {
                    AppState.isAllImages -> GetImagesTask()
                    // Each narrowed variant here passes false as the first argument together with
                    // one flag chosen from AppState.
                    AppState.isCameraImages -> GetImagesTask(false, true)
                    AppState.isScreenshots -> GetImagesTask(false, screenshots = true)
                }
            }
            // Videos and documents take their variant from the checked item in the activity's menu
            // instead of AppState. With no matching item checked, nothing is reloaded.
            AppState.homePath == "/videos" -> when {
                activity.menu.findItem(R.id.all_videos).isChecked -> GetVideosTask()
                activity.menu.findItem(R.id.camera_videos).isChecked -> GetVideosTask(false,
                    scanCamera = true)
            }
            AppState.homePath == "/audio" -> GetAudioTask()
            AppState.homePath == "/documents" -> when {
                // Checks run top to bottom, so if several items were checked, the first listed one
                // wins, starting with all documents.
                activity.menu.findItem(R.id.all_doc).isChecked -> GetDocumentsTask()
                activity.menu.findItem(R.id.text_files).isChecked -> GetDocumentsTask(false, true)
                activity.menu.findItem(R.id.html_files).isChecked -> GetDocumentsTask(false,
                    includeWeb = true)
                activity.menu.findItem(R.id.xml_files).isChecked -> GetDocumentsTask(false,
                    includeXml = true)
                activity.menu.findItem(R.id.word_files).isChecked -> GetDocumentsTask(false,
                    includeWord = true)
                activity.menu.findItem(R.id.excel_files).isChecked -> GetDocumentsTask(false,
                    includeSpreadsheets = true)
                activity.menu.findItem(R.id.pdf_files).isChecked -> GetDocumentsTask(false,
                    includePdf = true)
                activity.menu.findItem(R.id.powerpoint_files).isChecked -> GetDocumentsTask(false,
                    includePresentations = true)
            }
            AppState.homePath == "/archives" -> GetArchiveTask()
            AppState.homePath == "/apk" -> GetAPKTask()
            AppState.homePath == "/recent_files" -> GetRecentFilesTask()
            // Reached only for paths not matched above, such as /fav, and only while isFavoritesView
            // is set. The favorites list is rebuilt from loadFavorites().
            AppState.isFavoritesView -> {
                // Empties the outgoing adapter's favorites list before a fresh adapter is built
                // from loadFavorites(). That new adapter is installed on the list with select mode
                // on.
                FilesAdapter.getInstance()?.favList?.clear()
                // Set again because this branch can also be entered from another path, such as
                // /home, while the flag is set.
                AppState.homePath = "/fav"
                AppState.isFavoritesView = true
                activity.recAdapter = FilesAdapter(activity.loadFavorites())
                activity.toolbar.title = activity.getString(R.string.favorites)
                activity.recAdapter.isSelectMode = true
                activity.recView.adapter = activity.recAdapter
                // Menu updates run on the main thread after a 50 ms pause. Items tied to list
                // content are shown only when the new adapter holds at least one file.
                CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                    delay(50L)
                    // The layout toggle offers the other mode: in list view (is_list_view true)
                    // the grid item is shown, otherwise the list item.
                    if (activity.settings.getBoolean("is_list_view", false))
                        activity.menu.findItem(R.id.grid_view).isVisible = activity.recAdapter.filesList.size > 0
                    else activity.menu.findItem(R.id.list_view).isVisible = activity.recAdapter.filesList.size > 0
                    activity.menu.findItem(R.id.search).isVisible = activity.recAdapter.filesList.size > 0
                    activity.menu.findItem(R.id.home).isVisible = true
                    activity.menu.findItem(R.id.clear_fav).isVisible = activity.recAdapter.filesList.size > 0
                    activity.menu.findItem(R.id.selection).isVisible = activity.recAdapter.filesList.size > 0
                    activity.menu.findItem(R.id.selectAll).isVisible = activity.recAdapter.filesList.size > 0
                    activity.menu.findItem(R.id.show_extension).isVisible = activity.recAdapter.filesList.size > 0
                }
            }
        }
        // Runs after the reload step whichever branch, if any, was taken.
        dialog.dismiss()
    }
}

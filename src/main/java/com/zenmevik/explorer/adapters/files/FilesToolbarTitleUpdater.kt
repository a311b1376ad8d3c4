/*
 * Refreshes the selection toolbar and its menu after a list item's checkbox changes. All the work
 * happens during construction, and the object keeps no state afterwards. The code first hands the
 * per-item update to FileSelectionMenuUpdater or CheckedItemSelector. It then reads shared state:
 * from the FilesAdapter singleton it takes cachedPaths, filesList, pathHistory, pathList, favList
 * and isSelectionMode. From AppState it takes homePath, currentPath and the view flags, and from
 * FileTypes it takes the category lists. With these it sets MainActivity's toolbar title and the
 * visibility of the Select all and Properties menu items. The size of cachedPaths decides the
 * title: any selection gives a counter, and an empty selection gives a location name.
 */
package com.zenmevik.explorer.adapters.files

import android.os.Environment
import android.view.View
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File

/**
 * itemView supplies the Context for string lookups and goes to FileSelectionMenuUpdater along with
 * position. isChecked chooses between the two helpers. When nothing is selected, the first
 * matching case in the title chain wins. For the storage, Downloads, Bluetooth and currentPath
 * roots, a pathHistory of size 1 gives a fixed label, and anything deeper gives the last
 * pathHistory entry. For example, with homePath set to external storage and a pathHistory of size
 * 3, the title is pathHistory[2]. If no case matches, the title keeps whatever it showed before.
 */
class FilesToolbarTitleUpdater(
    itemView: View,
    position: Int,
    isChecked: Boolean
) {
    /**
     * Runs in a fixed order: the unchecked or checked item update first, then the toolbar title, then
     * Select all, then Properties. Every FilesAdapter.getInstance() here is followed by !!, so
     * constructing this class without an adapter instance throws a NullPointerException.
     */
    init {
        // The constructed object is discarded, so building it is the whole effect.
        // FileSelectionMenuUpdater is built after an uncheck and CheckedItemSelector after checking.
        if (!isChecked) FileSelectionMenuUpdater(itemView, position)
        else CheckedItemSelector(position)

        // Toolbar title: selection counter, or the name of the current location
        if (FilesAdapter.getInstance()?.cachedPaths?.size!! > 0) {
            // The subtitle is hidden while the counter is shown. Nothing in this class turns it
            // back on, so that is left to other code.
            MainActivity.getActivity()?.toolbar?.setShowSubtitle(false)
            // isSelectingAll does not change the text, because both branches write the same
            // counter.
            if (!FilesAdapter.getInstance()?.isSelectingAll!!) {
                // The counter is the selected count over the total list size. With 3 entries in
                // cachedPaths and 20 in filesList, the title reads "3/20".
                MainActivity.getActivity()?.toolbar?.title =
                    "${FilesAdapter.getInstance()?.cachedPaths?.size}" +
                            "/" + FilesAdapter.getInstance()?.filesList?.size
            } else {
                MainActivity.getActivity()?.toolbar?.title =
                    "${FilesAdapter.getInstance()?.cachedPaths?.size}" +
                            "/" + FilesAdapter.getInstance()?.filesList?.size
            }
        } else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == Environment.getExternalStorageDirectory().absolutePath &&
            FilesAdapter.getInstance()?.pathHistory?.size!! == 1
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.sdcard) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == Environment.getExternalStorageDirectory().absolutePath
        ) MainActivity.getActivity()?.toolbar?.title =
            FilesAdapter.getInstance()?.pathHistory!!.get(FilesAdapter.getInstance()?.pathHistory?.lastIndex!!) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == AppState.currentPath &&
            FilesAdapter.getInstance()?.pathHistory?.size!! == 1
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.memory_card) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == AppState.currentPath
        ) MainActivity.getActivity()?.toolbar?.title = FilesAdapter.getInstance()?.pathHistory!!.get(FilesAdapter.getInstance()?.pathHistory?.lastIndex!!) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath &&
            FilesAdapter.getInstance()?.pathHistory?.size!! == 1
        ) MainActivity.getActivity()?.toolbar?.title =
            MainActivity.getActivity()!!.getString(R.string.downloads) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        ) MainActivity.getActivity()?.toolbar?.title =
            FilesAdapter.getInstance()?.pathHistory!!.get(FilesAdapter.getInstance()?.pathHistory?.lastIndex!!) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "${Environment.getExternalStorageDirectory().absolutePath}/Bluetooth" &&
            FilesAdapter.getInstance()?.pathHistory?.size!! == 1
        ) MainActivity.getActivity()?.toolbar?.title =
            MainActivity.getActivity()!!.getString(R.string.bluetooth) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "${Environment.getExternalStorageDirectory().absolutePath}/Bluetooth"
        ) MainActivity.getActivity()?.toolbar?.title =
            FilesAdapter.getInstance()?.pathHistory!!.get(FilesAdapter.getInstance()?.pathHistory?.lastIndex!!) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/images"
        ) {
            // Within the images category, the first true flag is used: isAllImages, then
            // isCameraImages, then isScreenshots. If none of them is set, this branch runs but
            // leaves the title unchanged.
            if (AppState.isAllImages)
                MainActivity.getActivity()?.toolbar?.title =
                    itemView.context.getString(R.string.images) else if (AppState.isCameraImages) MainActivity.getActivity()?.toolbar?.title =
                itemView.context.getString(R.string.photos) else if (AppState.isScreenshots) MainActivity.getActivity()?.toolbar?.title =
                itemView.context.getString(R.string.screenshots)
        } else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/videos"
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.videos) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/audio"
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.music) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/documents"
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.documents) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/archives"
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.archives) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/apk"
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.apk) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.homePath == "/recent_files"
        ) MainActivity.getActivity()?.toolbar?.title =
            itemView.context.getString(R.string.recent_files) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.isFavoritesView
        ) MainActivity.getActivity()?.toolbar?.title =
            MainActivity.getActivity()!!.getString(R.string.favorites) else if (FilesAdapter.getInstance()?.cachedPaths?.size!! == 0 &&
            AppState.isDualPane
        ) MainActivity.getActivity()?.toolbar?.title =
            "${File(AppState.homePath).name}.zip"

        // "Select all" stays visible until every entry of the current list is selected
        if (AppState.homePath != "/home" && AppState.homePath != "/images" &&
            AppState.homePath != "/videos" &&
            AppState.homePath != "/audio" &&
            AppState.homePath != "/documents" &&
            AppState.homePath != "/archives" &&
            AppState.homePath != "/apk" &&
            AppState.homePath != "/recent_files" &&
            AppState.homePath != "/fav"
        ) {
            // The directory to compare against is the last entry of pathList. If pathList is
            // empty, lastIndex is -1 and the get call fails before any menu change happens.
            val file = File(FilesAdapter.getInstance()?.pathList?.get(FilesAdapter.getInstance()?.pathList?.lastIndex!!)!!)

            // listFiles() counts every child on disk, so with 5 children and 5 selected, Select
            // all is hidden. If listFiles() returns null, for a non-directory or an I/O error, the
            // Int never equals null and the item stays visible. A homePath of "/home", or "/fav"
            // outside the favorites view, matches no branch here and leaves the item as it was.
            MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
                ?.setVisible(
                    FilesAdapter.instance?.cachedPaths?.size!! != file.listFiles()
                        ?.size
                )
        } else if (AppState.homePath == "/images") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.imagesPath.size
            ) else if (AppState.homePath == "/videos") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.videosPath.size
            ) else if (AppState.homePath == "/audio") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.audioPath.size
            ) else if (AppState.homePath == "/documents") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.docPath.size
            ) else if (AppState.homePath == "/archives") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.archivePath.size
            ) else if (AppState.homePath == "/apk") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.apkPathList.size
            ) else if (AppState.homePath == "/recent_files") MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.recentFilesPath.size
            ) else if (AppState.isFavoritesView) MainActivity.getActivity()?.menu?.findItem(R.id.selectAll)
            ?.setVisible(
                FilesAdapter.instance?.cachedPaths?.size!! != FilesAdapter.instance?.favList?.size!!
            )

        // Properties is shown only when at least one entry is visible. Outside selection mode its
        // visibility is left as it was.
        if (FilesAdapter.getInstance()?.isSelectionMode!!)
            // The check uses the size of filesList, not the selection count. A non-empty list
            // therefore keeps Properties visible even when cachedPaths is empty.
            MainActivity.getActivity()?.menu?.findItem(R.id.properties_menu)?.isVisible =
                FilesAdapter.instance?.filesList?.size!! > 0
    }
}

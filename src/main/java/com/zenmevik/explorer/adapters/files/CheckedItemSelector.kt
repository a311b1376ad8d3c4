/*
 * Rebuilds selection-mode state for the item at position, or for a whole list during select-all.
 * It reads and writes FilesAdapter.instance's selection lists, FileTypes' shared lists and
 * AppState flags. init clears the adapter's single-item selection, then takes one branch: plain
 * folders, one of six category lists, or favorites. In a branch, isSelectingAll refills the lists
 * from the whole source and launches a Main coroutine that recomputes fileInfoList and
 * selectedSize, while isSelectionMode appends one entry. The FAB, menu items and title follow;
 * because views are touched, construct this on the main thread.
 */
package com.zenmevik.explorer.adapters.files

import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Constructing this object applies the whole selection-mode state for the item at position: it
 * updates the adapter's selection lists, the AppState flags, the FAB and the menu. All the work
 * happens in init. The branch is chosen from AppState.homePath. "/home" and "/fav" are excluded
 * from the folder branch and have no branch of their own, so for them only the isFavoritesView branch
 * or the trailing toolbar and menu updates can run.
 */
class CheckedItemSelector(position: Int) {

    /**
     * position is read only by the steps that append a single entry. The select-all steps ignore
     * it.
     */
    init {
        // A ConcurrentModificationException raised by the synchronous steps ends the setup
        // silently, and every flag and menu change made before it stays applied. Any other
        // exception propagates to whoever constructed this object.
        try {
            // The !! throws NullPointerException when the adapter or its pathList is null. Only
            // ConcurrentModificationException is caught, so that error leaves the constructor.
            // With an empty pathList this is -1.
            val lastIndex = FilesAdapter.instance?.pathList?.lastIndex!!

            // The adapter's single-item selection and select mode are reset before any branch.
            // Each branch then rebuilds the selection state from the lists.
            FilesAdapter.instance?.selectedPosition = -1

            // Only the adapter's isSelectMode is cleared here. isSelectionMode and isSelectingAll,
            // which choose the work below, keep the values the caller set.
            FilesAdapter.instance?.isSelectMode = false

            // Regular folder browsing, not one of the category or favorites views
            if(AppState.homePath != "/home" && AppState.homePath != "/images" && AppState.homePath != "/videos" && AppState.homePath != "/audio" && AppState.homePath != "/documents" && AppState.homePath != "/archives" && AppState.homePath != "/apk" && AppState.homePath != "/recent_files" && AppState.homePath != "/fav")
            {
                // Copy and cut are turned off for the folder view so their state does not carry
                // into the selection.
                MainActivity.instance?.isCopyPending = false

                // Both pending flags drop together, so any later menu pass gated on them treats
                // the screen as free of copy and cut.
                MainActivity.instance?.isCutPending = false

                // The card action is hidden for the whole selection, in single-pane and dual-pane
                // mode alike.
                MainActivity.instance?.menu?.findItem(R.id.microsd_menu)?.isVisible = false

                // Unpack-to is offered only in dual-pane mode.
                MainActivity.instance?.menu?.findItem(R.id.unpack_to)?.isVisible = AppState.isDualPane

                // The FAB is hidden first and shown again only inside the single-pane block, so in
                // dual pane it stays hidden through the selection.
                MainActivity.instance?.fab?.hide()

                // In single-pane mode the FAB icon and the multiSelect and selectAll flags all
                // follow isClipboard. multiSelect is its inverse and selectAll equals it, so
                // clipboard mode shows the delete icon with selectAll on.
                if(!AppState.isDualPane)
                {
                    // For example, isClipboard true gives the delete icon and false gives the
                    // forward arrow.
                    MainActivity.instance?.fab?.setImageResource(if (AppState.isClipboard) R.drawable.ic_delete_forever_white_24dp else R.drawable.ic_arrow_forward_black_24dp)

                    // In dual pane this block is skipped, and multiSelect, selectMode and
                    // selectAll keep their previous values.
                    AppState.multiSelect = !AppState.isClipboard

                    AppState.selectMode = false

                    AppState.selectAll = AppState.isClipboard

                    // Shown only after the icon and flags are set, so it never reappears with the
                    // old icon.
                    MainActivity.instance?.fab?.show()
                }

                // isSelectingAll is tested before isSelectionMode, so when both are set only the
                // full rebuild runs and position is not used.
                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // The selection is rebuilt from the rows shown (visibleFiles, in their shown
                    // order, hidden files left out unless shown), so earlier picks are not added
                    // twice. The three loops that follow walk the same rows.
                    FilesAdapter.instance?.cachedPaths?.clear()

                    // starredPaths and starredNames are emptied with cachedPaths, so all three
                    // restart together at index 0 and stay aligned with the rows.
                    FilesAdapter.instance?.starredPaths?.clear()

                    FilesAdapter.instance?.starredNames?.clear()

                    // visibleFiles holds File objects. For example, 10 shown rows against a
                    // filesList of 8 add 8 entries to each list, then break.
                    for(i in FilesAdapter.instance!!.visibleFiles)
                    {
                        // Entries are appended only until cachedPaths reaches filesList's size. If
                        // the sizes already match, nothing is added. The !! throws if filesList is
                        // null.
                        if(FilesAdapter.instance?.cachedPaths?.size != FilesAdapter.instance?.filesList?.size!!)
                        {
                            // toString on a File gives its path, the same string the single-item
                            // branch takes from .path.
                            FilesAdapter.instance?.cachedPaths?.add(i.toString())

                            FilesAdapter.instance?.starredPaths?.add(i.toString())

                            // For example, a row named Music adds "/Music" here.
                            FilesAdapter.instance?.starredNames?.add("/${i.name}")
                        }
                        else
                            break
                    }

                    // This records indices 0 through the last shown row, and the contains check
                    // keeps each index only once. For an empty directory the range 0..-1 is empty
                    // and nothing is added.
                    for(x in 0.. FilesAdapter.instance!!.visibleFiles.lastIndex)
                    {
                        // sizeList belongs to FileTypes and is not cleared here, so indices from
                        // an earlier, larger selection stay in it.
                        if(!FileTypes.sizeList.contains(x))
                            FileTypes.sizeList.add(x)
                    }

                    // pendingPaths holds bare file names, while cachedPaths and starredPaths hold
                    // full paths. The coroutine below relies on both being appended in the same
                    // row order.
                    FilesAdapter.instance?.pendingPaths?.clear()

                    for(i in FilesAdapter.instance!!.visibleFiles)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size != FilesAdapter.instance?.filesList?.size!!)
                            FilesAdapter.instance?.pendingPaths?.add(i.name)
                        else
                            break
                    }

                    // The block runs later on a coroutine, so the constructor returns before
                    // fileInfoList and selectedSize are rebuilt. The menu and title updates below
                    // therefore run first. The surrounding try does not wrap this body, so an
                    // exception thrown inside it is not caught by the handler at the end of init.
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        // Until this block runs, fileInfoList and selectedSize still hold the
                        // previous selection's values.
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        // The listener is cleared and SelectionListenerState.listenerIsActive is
                        // set to false while the size is recomputed. Both are restored only after
                        // the loop finishes, and they stay off if the loop throws.
                        FilesAdapter.instance?.listener = null

                        // The total is rebuilt from zero on each call, so repeated taps do not
                        // accumulate onto an older sum.
                        AppState.selectedSize = 0f

                        // Each pending name is mapped back to its full path by looking up its own
                        // index in pendingPaths and reading cachedPaths at that index. The two
                        // lists must therefore stay index-aligned. indexOf returns the first
                        // match, so two pending entries with the same name (for example "a.txt"
                        // from two folders) both resolve to the first one's path.
                        for(i in FilesAdapter.instance?.pendingPaths!!) {
                            // Entries that no longer exist or cannot be read are left out of both
                            // fileInfoList and selectedSize. For example, 3 pending names with one
                            // file deleted in the meantime give a 2-entry fileInfoList.
                            if (File(FilesAdapter.instance!!.cachedPaths[FilesAdapter.instance!!.pendingPaths.indexOf(i)]).exists()) {
                                if (File(FilesAdapter.instance!!.cachedPaths[FilesAdapter.instance!!.pendingPaths.indexOf(i)]).canRead()) {
                                    // Each added entry is a File built from the full cached path,
                                    // in pendingPaths order.
                                    FileTypes.fileInfoList.add(
                                        File(FilesAdapter.instance!!.cachedPaths[FilesAdapter.instance!!.pendingPaths.indexOf(
                                            i
                                        )])
                                    )
                                    if (File(FilesAdapter.instance!!.cachedPaths[FilesAdapter.instance!!.pendingPaths.indexOf(
                                            i
                                        )]).isDirectory()
                                    )
                                       // A folder contributes AppState.filesSize, not its own
                                       // length. A regular file contributes File.length(), its
                                       // size in bytes converted to Float. For example, two files
                                       // of 1000 and 2500 bytes give 3500f.
                                       AppState.selectedSize += AppState.filesSize
                                    else {
                                        // length() is read when the coroutine runs, not when the
                                        // item was selected, so a file that grew in between counts
                                        // at its new size.
                                        AppState.selectedSize += File(
                                            FilesAdapter.instance!!.cachedPaths[FilesAdapter.instance!!.pendingPaths.indexOf(i)]
                                        ).length().toFloat()
                                    }
                                }
                            }
                        }

                        // Restored only after selectedSize is final, so the listener resumes with
                        // the finished total.
                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    // With all selected nothing is appended, so the tapped item does not join the
                    // selection lists.
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        // Whether or not entries are already pending, the item at position is
                        // appended to pendingPaths, cachedPaths, starredPaths and starredNames in
                        // the same order. This keeps all four lists index-aligned. position must
                        // be a valid index into visibleFiles.
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // In both arms the four adds run in the same order. position indexes
                            // visibleFiles here, not filesList, so it must follow the order of the
                            // shown rows.
                            FilesAdapter.instance?.pendingPaths?.add(FilesAdapter.instance!!.visibleFiles[position].name)

                            FilesAdapter.instance?.cachedPaths?.add(FilesAdapter.instance!!.visibleFiles[position].path)

                            FilesAdapter.instance?.starredPaths?.add(FilesAdapter.instance!!.visibleFiles[position].path)

                            // starredNames stores the name with a leading slash, for example
                            // "/notes.txt", whereas pendingPaths stores "notes.txt".
                            FilesAdapter.instance?.starredNames?.add("/${FilesAdapter.instance!!.visibleFiles[position].name}")
                        }
                        else
                        {
                            // A first entry starts all four lists from empty with exactly the
                            // entries any later entry would add.
                            FilesAdapter.instance?.pendingPaths?.add(FilesAdapter.instance!!.visibleFiles[position].name)

                            FilesAdapter.instance?.cachedPaths?.add(FilesAdapter.instance!!.visibleFiles[position].path)

                            FilesAdapter.instance?.starredPaths?.add(FilesAdapter.instance!!.visibleFiles[position].path)

                            FilesAdapter.instance?.starredNames?.add("/${FilesAdapter.instance!!.visibleFiles[position].name}")
                        }
                    }
                }

                // The generic selection action is hidden as soon as the selection starts.
                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // In dual pane addToFavorites is not set here and keeps whatever visibility it had
                // before.
                if (!AppState.isDualPane) {
                    // With zero or several cached paths, the favorites item needs more than one
                    // pending entry and at least one cached path that is a regular file. For
                    // example, two folders plus one file shows it, while two folders alone hide
                    // it. With exactly one cached path, it is shown only if that path is a file.
                    // File.isFile is false for missing paths.
                    if(FilesAdapter.instance?.cachedPaths?.size!! != 1) {
                        // any stops at the first regular file, so a selection made only of folders
                        // checks every path before giving false.
                        val isFiles = FilesAdapter.instance!!.cachedPaths.any { File(it).isFile }

                        MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible =
                            FilesAdapter.instance?.pendingPaths?.size!! > 1 && isFiles
                    }
                    else
                        MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible =
                            File(FilesAdapter.instance!!.cachedPaths[0]).isFile
                }

                // Properties is offered only when the current listing has at least one entry.
                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = FilesAdapter.instance?.filesList?.size!! > 0

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // Select-all is shown until the cached count equals the listing size. For example,
                // 3 of 10 selected keeps it visible, and 10 of 10 hides it.
                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FilesAdapter.instance?.filesList?.size!!

                // The browsing actions folders_first, show_extension, hidden, search and sort_mode
                // are hidden while selecting. cancel_select and share are shown.
                MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                // share is shown even when nothing ends up pending, for example after select-all
                // in an empty folder.
                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.hidden)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                // Pull-to-refresh is allowed only while nothing is pending, so a refresh cannot
                // run under an active selection.
                MainActivity.instance?.refreshLayout?.isEnabled = FilesAdapter.instance?.pendingPaths?.size == 0
            }
            else if(AppState.homePath == "/images")
            {
                // Category views hide the FAB, set the delete icon and show it again in both pane
                // modes, unlike the folder view.
                MainActivity.instance?.fab?.hide()

                // Category views always use the delete icon, and selectAll is forced on with
                // multiSelect off, regardless of isClipboard.
                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                // As in the folder view, a full rebuild takes priority over adding the entry at
                // position.
                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // The category paths replace the earlier picks, so none is listed twice. If
                    // cachedPaths is null, the ?.add calls do nothing.
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.imagesPath.size)
                    {
                        // Only cachedPaths and pendingPaths are refilled in category views.
                        // starredPaths and starredNames keep their previous contents.
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.imagesPath)
                        {
                            // For example, 2 picked out of 5 images gives 2 != 5, so cachedPaths
                            // is cleared and refilled with all 5. With 5 already cached, nothing
                            // changes even if those 5 differ from imagesPath.
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        // Indices 0 through imagesPath.lastIndex are recorded, following the
                        // category order rather than visibleFiles.
                        for(x in 0..FileTypes.imagesPath.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    // Names are replaced whenever the pending count differs from the category
                    // size.
                    if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.imagesPath.size)
                    {
                        // Tested apart from cachedPaths, so either list may be rebuilt while the
                        // other is kept.
                        FilesAdapter.instance?.pendingPaths?.clear()

                        for(j in FileTypes.imagesPath)
                        {
                            // File(j).name keeps only the part after the last separator.
                            // pendingPaths index i and cachedPaths index i then both come from
                            // imagesPath index i.
                            FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                        }
                    }

                    // Launched on Main like the folder view, so exists, canRead and length run on
                    // the main thread for every image.
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        // The size here is summed over the whole category list, not over
                        // pendingPaths. selectedSize therefore reflects every item in the
                        // category, such as all images.
                        for(i in FileTypes.imagesPath) {
                            // A missing or unreadable image is left out of fileInfoList and adds
                            // nothing to selectedSize.
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    // An entry in imagesPath that is a folder adds
                                    // AppState.filesSize, as in the folder view.
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        // listener comes back only after the whole category has been summed.
                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        // Both arms append the same two entries, the name and then the full path.
                        // starredPaths and starredNames get nothing in this view.
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // position indexes the category list directly, so it must be below
                            // imagesPath.size. An out-of-range index throws
                            // IndexOutOfBoundsException, which is not caught here.
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.imagesPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.imagesPath[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.imagesPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.imagesPath[position])
                        }
                    }
                }

                // Category views hide both view-mode toggles while selecting.
                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // Select-all compares against the category list size rather than filesList.
                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.imagesPath.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                // home is hidden while a category selection is active.
                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                // Of the category branches, only this one hides folders_first. The others leave it
                // as it was.
                MainActivity.instance?.menu?.findItem(R.id.folders_first)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                // properties_menu is shown unconditionally, even with nothing pending.
                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                // Favorites is offered as soon as anything is pending, without the file check used
                // in the folder view.
                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.homePath == "/videos")
            {
                // Same flow as the images branch, driven by FileTypes.videosPath: position, the
                // refill and the size sum all use that list.
                MainActivity.instance?.fab?.hide()

                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // For example, 7 videos with 7 already cached skip the refill and leave
                    // sizeList untouched.
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.videosPath.size)
                    {
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.videosPath)
                        {
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        for(x in 0..FileTypes.videosPath.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.videosPath.size)
                    {
                        FilesAdapter.instance?.pendingPaths?.clear()

                        for(j in FileTypes.videosPath)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                        }
                    }

                    // The size sum walks every path in videosPath, not only those in cachedPaths.
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        for(i in FileTypes.videosPath) {
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // position must be below videosPath.size. A larger value throws
                            // IndexOutOfBoundsException, which leaves the constructor.
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.videosPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.videosPath[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.videosPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.videosPath[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // For example, 3 of 7 videos cached keeps selectAll visible, and 7 of 7 hides it.
                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.videosPath.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                // folders_first is not set in this branch, so it keeps the visibility it had
                // before the selection.
                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.homePath == "/audio")
            {
                // Audio selection follows the images branch, with FileTypes.audioPath as the
                // single source for position, refill and size.
                MainActivity.instance?.fab?.hide()

                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // cachedPaths is rebuilt only when its size differs from audioPath.size,
                    // whatever paths it already holds.
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.audioPath.size)
                    {
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.audioPath)
                        {
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        for(x in 0..FileTypes.audioPath.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.audioPath.size)
                    {
                        FilesAdapter.instance?.pendingPaths?.clear()

                        // Names come from audioPath in the same order as the cached paths, so both
                        // stay index-aligned.
                        for(j in FileTypes.audioPath)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                        }
                    }

                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        // The sum covers all of audioPath. For example, 4 readable tracks of 1000,
                        // 2000, 3000 and 4000 bytes make selectedSize 10000f.
                        for(i in FileTypes.audioPath) {
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // position indexes audioPath. pendingPaths gets the name and
                            // cachedPaths the full path.
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.audioPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.audioPath[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.audioPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.audioPath[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // Compared against audioPath.size, while the title after the branches still
                // divides by filesList's size.
                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.audioPath.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                // As in the other category views, search and home are hidden while selecting.
                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.homePath == "/documents")
            {
                // Document selection uses FileTypes.docPath throughout, following the same steps
                // as the other category views.
                MainActivity.instance?.fab?.hide()

                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // With docPath empty, an empty cachedPaths already matches and is left as is.
                    // Otherwise it is refilled in docPath order.
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.docPath.size)
                    {
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.docPath)
                        {
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        // For an empty docPath, the range 0..-1 adds no index.
                        for(x in 0..FileTypes.docPath.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                        // This check and the coroutine below are still inside the isSelectingAll
                        // block, so a single-item selection never recomputes the size here.
                        if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.docPath.size)
                        {
                            FilesAdapter.instance?.pendingPaths?.clear()

                            for(j in FileTypes.docPath)
                            {
                                FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                            }
                        }

                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                            FileTypes.fileInfoList.clear()

                            SelectionListenerState.listenerIsActive = false

                            FilesAdapter.instance?.listener = null

                            AppState.selectedSize = 0f

                            // Each document is checked with exists and then canRead before it is
                            // counted.
                            for(i in FileTypes.docPath) {
                                if (File(i).exists()) {
                                    if (File(i).canRead()) {
                                        FileTypes.fileInfoList.add(
                                            File(
                                                i
                                            )
                                        )
                                        if (File(i).isDirectory())
                                            AppState.selectedSize += AppState.filesSize
                                        else
                                            AppState.selectedSize += File(i).length().toFloat()
                                    }
                                }
                            }

                            FilesAdapter.instance?.listener = true

                            SelectionListenerState.listenerIsActive = true
                        }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // position indexes docPath, and an out-of-range value throws out of
                            // init.
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.docPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.docPath[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.docPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.docPath[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // selectAll hides once every document is cached, for example 12 of 12.
                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.docPath.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                // addToFavorites shows as soon as one document name is pending.
                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.homePath == "/archives")
            {
                // Archive selection reads FileTypes.archivePath for position, refill and size, and
                // otherwise matches the images branch.
                MainActivity.instance?.fab?.hide()

                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.archivePath.size)
                    {
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.archivePath)
                        {
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        for(x in 0..FileTypes.archivePath.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    // pendingPaths is refilled on its own size test against archivePath.size,
                    // separately from cachedPaths.
                    if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.archivePath.size)
                    {
                        FilesAdapter.instance?.pendingPaths?.clear()

                        for(j in FileTypes.archivePath)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                        }
                    }

                    // The loop has no suspension point, so once started it runs to its end on the
                    // main thread before other main-thread work.
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        for(i in FileTypes.archivePath) {
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.archivePath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.archivePath[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.archivePath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.archivePath[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // For example, 2 of 3 archives cached keeps selectAll shown.
                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.archivePath.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.homePath == "/apk")
            {
                // The apk view reads FileTypes.apkPathList and follows the same steps as the other
                // category branches.
                MainActivity.instance?.fab?.hide()

                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.apkPathList.size)
                    {
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.apkPathList)
                        {
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        // sizeList only grows here, taking indices 0 through apkPathList.lastIndex
                        // that are not yet present.
                        for(x in 0..FileTypes.apkPathList.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.apkPathList.size)
                    {
                        FilesAdapter.instance?.pendingPaths?.clear()

                        for(j in FileTypes.apkPathList)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                        }
                    }

                    // Package files are summed by their length, like any regular file.
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        for(i in FileTypes.apkPathList) {
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // The entry appended is apkPathList[position], so position must follow
                            // that list's order.
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.apkPathList[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.apkPathList[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.apkPathList[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.apkPathList[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.apkPathList.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.homePath == "/recent_files")
            {
                // The recent-files view reads FileTypes.recentFilesPath for position, refill and
                // size.
                MainActivity.instance?.fab?.hide()

                MainActivity.instance?.fab?.setImageResource(R.drawable.ic_delete_forever_white_24dp)

                AppState.selectAll = true

                AppState.multiSelect = false

                AppState.selectMode = false

                MainActivity.instance?.fab?.show()

                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // For example, with 20 recent files and 20 paths cached, nothing is refilled
                    // even if the cached set came from another view.
                    if(FilesAdapter.instance?.cachedPaths == null || FilesAdapter.instance?.cachedPaths?.size != FileTypes.recentFilesPath.size)
                    {
                        FilesAdapter.instance?.cachedPaths?.clear()

                        for(i in FileTypes.recentFilesPath)
                        {
                            FilesAdapter.instance?.cachedPaths?.add(i)
                        }

                        for(x in 0..FileTypes.recentFilesPath.lastIndex)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    if(FilesAdapter.instance?.pendingPaths == null || FilesAdapter.instance?.pendingPaths?.size != FileTypes.recentFilesPath.size)
                    {
                        FilesAdapter.instance?.pendingPaths?.clear()

                        for(j in FileTypes.recentFilesPath)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(j).name)
                        }
                    }

                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        // A recent entry deleted since the list was built fails exists and is not
                        // counted.
                        for(i in FileTypes.recentFilesPath) {
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.recentFilesPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.recentFilesPath[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FileTypes.recentFilesPath[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FileTypes.recentFilesPath[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.list_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.grid_view)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.selectAll)?.isVisible =
                    FilesAdapter.instance?.cachedPaths?.size!! != FileTypes.recentFilesPath.size

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.show_extension)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.home)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.addToFavorites)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0
            }
            else if(AppState.isFavoritesView)
            {
                // The favorites view changes no FAB state and no AppState flag. Only the lists and
                // the menu are updated.
                if(FilesAdapter.instance!!.isSelectingAll)
                {
                    // Only cachedPaths' size is compared. When it differs, both cachedPaths and
                    // pendingPaths are replaced, with no separate pendingPaths test as in the
                    // category views.
                    if(FilesAdapter.instance?.cachedPaths?.size != FilesAdapter.instance?.favList?.size)
                    {
                        // Here cachedPaths and the names in pendingPaths are replaced wholesale
                        // by favList.
                        FilesAdapter.instance?.cachedPaths?.clear()

                        // addAll keeps favList's order, so cachedPaths index i matches favList
                        // index i.
                        FilesAdapter.instance?.cachedPaths?.addAll(FilesAdapter.instance!!.favList)

                        FilesAdapter.instance?.pendingPaths?.clear()

                        for(i in FilesAdapter.instance!!.favList)
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(i).name)
                        }

                        // The !! throws NullPointerException if the adapter's favList is null. An
                        // empty favList gives the empty range 0..-1.
                        for(x in 0..FilesAdapter.instance?.favList?.lastIndex!!)
                        {
                            if(!FileTypes.sizeList.contains(x))
                                FileTypes.sizeList.add(x)
                        }
                    }

                    // This coroutine runs on every select-all in favorites, even when the lists
                    // were already full and nothing was refilled.
                    CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
                        FileTypes.fileInfoList.clear()

                        SelectionListenerState.listenerIsActive = false

                        FilesAdapter.instance?.listener = null

                        AppState.selectedSize = 0f

                        // As in the category views, the size is summed over every favList entry,
                        // not only the tapped one.
                        for(i in FilesAdapter.instance!!.favList) {
                            if (File(i).exists()) {
                                if (File(i).canRead()) {
                                    FileTypes.fileInfoList.add(
                                        File(
                                            i
                                        )
                                    )
                                    // A favourite that is a folder adds AppState.filesSize. For
                                    // example, two folders with filesSize at 4096f give 8192f.
                                    if (File(i).isDirectory())
                                        AppState.selectedSize += AppState.filesSize
                                    else
                                        AppState.selectedSize += File(i).length().toFloat()
                                }
                            }
                        }

                        FilesAdapter.instance?.listener = true

                        SelectionListenerState.listenerIsActive = true
                    }
                }
                else if(FilesAdapter.instance!!.isSelectionMode)
                {
                    if(!FilesAdapter.instance!!.isAllSelected)
                    {
                        if(FilesAdapter.instance?.pendingPaths?.size!! > 0)
                        {
                            // position indexes favList, so it must be within favList's bounds.
                            FilesAdapter.instance?.pendingPaths?.add(File(FilesAdapter.instance!!.favList[position]).name)

                            // Favourites add no starred entries. Only the name and the full path
                            // are appended.
                            FilesAdapter.instance?.cachedPaths?.add(FilesAdapter.instance!!.favList[position])
                        }
                        else
                        {
                            FilesAdapter.instance?.pendingPaths?.add(File(FilesAdapter.instance!!.favList[position]).name)

                            FilesAdapter.instance?.cachedPaths?.add(FilesAdapter.instance!!.favList[position])
                        }
                    }
                }

                MainActivity.instance?.menu?.findItem(R.id.selection)?.isVisible = false

                // Remove-from-favorites is offered once at least one path is cached as selected.
                MainActivity.instance?.menu?.findItem(R.id.remove_from_favorites)?.isVisible = FilesAdapter.instance?.cachedPaths?.size!! > 0

                MainActivity.instance?.menu?.findItem(R.id.clear_fav)?.isVisible = false

                MainActivity.instance?.menu?.findItem(R.id.cancel_select)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.share)?.isVisible = true

                // properties_menu is shown however many entries are pending.
                MainActivity.instance?.menu?.findItem(R.id.properties_menu)?.isVisible = true

                MainActivity.instance?.menu?.findItem(R.id.search)?.isVisible = false

                // Refresh stays disabled while any entry is pending, as in the folder view.
                MainActivity.instance?.refreshLayout?.isEnabled = FilesAdapter.instance?.pendingPaths?.size == 0
            }

            // The title shows the selected count over the listing size, for example "3/12". It
            // uses filesList's size in every branch, including the category views.
            MainActivity.instance?.toolbar?.title = "${FilesAdapter.instance?.cachedPaths?.size}/${FilesAdapter.instance?.filesList?.size}"

            // Creating an archive needs at least one pending entry and single-pane mode.
            MainActivity.instance?.menu?.findItem(R.id.create_archive)?.isVisible = FilesAdapter.instance?.pendingPaths?.size!! > 0 && !AppState.isDualPane

            // Rename appears only for exactly one pending entry, in single-pane mode and outside
            // favorites view. Two pending entries hide it.
            MainActivity.instance?.menu?.findItem(R.id.rename)?.isVisible = FilesAdapter.instance?.pendingPaths?.size == 1 && !AppState.isDualPane && !AppState.isFavoritesView

            // This runs after every branch, so it overrides the sort_mode=false set in the folder
            // branch. Sort is offered only while nothing is cached as selected.
            MainActivity.instance?.menu?.findItem(R.id.sort_mode)?.isVisible = FilesAdapter.instance?.cachedPaths?.size!! == 0
        }
        catch (e: ConcurrentModificationException) { }
    }
}

/*
 * Fills one file-list row's name text, selection checkbox, enabled state and image from shared app
 * state, all during construction. The row position indexes a list chosen from AppState.homePath:
 * one of the category path lists or searchList in FileTypes, or the adapter's favList, filesList
 * or visibleFiles. Selection marks come from several FilesAdapter flags read in a fixed order, so
 * later steps can overwrite earlier ones. Binding while select all is running also writes back to
 * the adapter through setAllSelected. Every branch except "/home" ends by constructing
 * FileIconBinder with the same holder and position.
 */
package com.zenmevik.explorer.adapters.files

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File
import java.util.ConcurrentModificationException

/**
 * Construct one per bind with the holder and its adapter position; the constructor does all the
 * work, and holder and position are plain parameters, not stored, so the object can be dropped at
 * once.
 */
class FileRowBinder(holder: RecyclerView.ViewHolder, position: Int)
{
    /**
     * Looked up from the FilesAdapter singleton before the init block runs; if getInstance returns
     * null, the !! throws NullPointerException, which the catches below do not cover.
     */
    private val adapter = FilesAdapter.getInstance()!!

    init
    {
        // Only ConcurrentModificationException and IndexOutOfBoundsException are caught; any other
        // exception, such as a failed cast or a null met by !!, reaches whoever constructed this
        // binder.
        try
        {
            // These nine values are virtual locations, not directories. Any other homePath is
            // treated as a real directory listing backed by visibleFiles.
            if(AppState.homePath == "/home" || AppState.homePath == "/images"
                || AppState.homePath == "/videos" || AppState.homePath == "/audio"
                || AppState.homePath == "/documents" || AppState.homePath == "/archives"
                || AppState.homePath == "/apk" || AppState.homePath == "/recent_files"
                || AppState.homePath == "/fav")
            {
                // While isFavoritesView is set, every one of these paths takes its names from favList
                // (or searchList). The per-category branches below are reached only when it is
                // false, and only then does "/home" get its own branch.
                if(AppState.isFavoritesView)
                {
                    // A non-empty searchList replaces favList as the name source, so position then
                    // counts into the search results rather than the favorites. Null and empty
                    // both fall back to favList.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        // Example with is_show_extension false: "a/report.pdf" shows "report",
                        // while a directory "backup.old" and a file "notes." keep their full
                        // names. With the default true every name is shown whole.
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // isFile asks the file system, so a favorite path that no longer
                                // exists, or that is a directory, keeps its full name. An empty
                                // name would make last() throw NoSuchElementException, which
                                // neither catch handles.
                                if(File(adapter.favList[position] as String).name.last() != '.'
                                    && File(adapter.favList[position] as String).isFile)
                                    // nameWithoutExtension cuts at the last dot only, so
                                    // "photo.tar.gz" becomes "photo.tar", and a dotless name such
                                    // as "README" is shown unchanged.
                                    File(adapter.favList[position] as String).nameWithoutExtension
                                else File(adapter.favList[position] as String).name
                            else File(adapter.favList[position] as String).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            // Same extension rule as the favList case, applied to the search entry
                            // at this position; each entry must be a String or the cast throws
                            // ClassCastException.
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    // Visibility follows MainActivity's isSelectionMode, while the checked state
                    // below reads the adapter's isSelectionMode, so these two flags are read
                    // separately. A null MainActivity.instance makes ?. yield null and the !!
                    // throw NullPointerException.
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    // Binding a row during select all sets the adapter flag isAllSelected and checks
                    // the box. Scrolling while Select all is active therefore changes adapter state.
                    if(adapter.isSelectingAll)
                    {
                        // Runs once for every row bound while isSelectingAll holds, so the adapter
                        // receives the same true value repeatedly as rows scroll in.
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    // This runs after the isSelectingAll step, so in select mode only the row at
                    // selectedPosition stays checked, even during Select all.
                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    // Three cases follow: in selection mode without select all, the sizeList check
                    // may add a mark; outside selection mode without select all, the mark is
                    // cleared; while select all is running, neither branch runs and the box keeps
                    // what the earlier steps set.
                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        // With isAllSelected false this branch changes nothing, so the box keeps
                        // the state from the earlier steps or from the view's last use.
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                // sizeList entries are compared with the adapter position, so here
                                // they act as row indices. Example: with sizeList [0, 3, 5], row 3
                                // is checked and row 4 is left as it was.
                                for(i in FileTypes.sizeList.indices)
                                    // The first match checks the box and break ends the scan;
                                    // nothing in this loop ever unchecks it.
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        // This runs after the select-mode step, so outside selection mode and
                        // selectAll it clears any mark that step set.
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    // Constructed only for its effect on this holder and position; the new
                    // instance is not kept.
                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/images")
                {
                    // Reached only when isFavoritesView is false. Without search results, names come
                    // from imagesPath.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        // Reached when isFavoritesView is false and searchList is null or empty.
                        // imagesPath needs at least position + 1 entries; a shorter list throws
                        // IndexOutOfBoundsException, and the outer catch then skips all later
                        // steps, FileIconBinder included.
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                if(File(FileTypes.imagesPath[position]).name.last() != '.'
                                    && File(FileTypes.imagesPath[position]).isFile)
                                    File(FileTypes.imagesPath[position] as String).nameWithoutExtension
                                else File(FileTypes.imagesPath[position]).name
                            else File(FileTypes.imagesPath[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            // Even inside this category a non-empty searchList takes over, so row
                            // 2 shows the third search result, not the third image path.
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    // Same activity-flag rule as in the favorites rows; GONE rather than INVISIBLE
                    // means the hidden checkbox takes no layout space.
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    // This must stay before the isSelectMode step, which can replace the true set
                    // here with the result of position == selectedPosition.
                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    // While isSelectingAll is true this whole block is skipped, so the true set
                    // above survives unless select mode replaced it.
                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                // Example: with isAllSelected true and sizeList [1, 2], rows 1 and
                                // 2 are checked here, and row 0 keeps its earlier state.
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    // The icon step runs last, after the name and checkbox are settled for this
                    // row.
                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/videos")
                {
                    // videosPath supplies names only while searchList is null or empty; both lists
                    // are indexed by the same row position.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // Example with the preference off: "clip.mp4" shows "clip", and
                                // "holiday.2023.mkv" shows "holiday.2023" because only the last
                                // dot counts.
                                if(File(FileTypes.videosPath[position]).name.last() != '.'
                                    && File(FileTypes.videosPath[position]).isFile)
                                    File(FileTypes.videosPath[position] as String).nameWithoutExtension
                                else File(FileTypes.videosPath[position]).name
                            else File(FileTypes.videosPath[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    // Select all is tracked by the adapter, so this step does not depend on which
                    // category path is shown.
                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    // The adapter's isSelectionMode decides the mark here, independent of the
                    // activity flag that decided the checkbox visibility.
                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        // Clearing the mark here lets a reused view lose a check it carried from a
                        // previous row.
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/audio")
                {
                    // audioPath is the name source for this category when no search results are
                    // present; its order fixes what each position shows.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // Example with the preference off: "song.mp3" shows "song"; a
                                // directory named "album.flac" is not a file and keeps its full
                                // name.
                                if(File(FileTypes.audioPath[position]).name.last() != '.'
                                    && File(FileTypes.audioPath[position]).isFile)
                                    File(FileTypes.audioPath[position] as String).nameWithoutExtension
                                else File(FileTypes.audioPath[position]).name
                            else File(FileTypes.audioPath[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    // Each bound row repeats the setAllSelected call, whatever category this is.
                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    // A sizeList that holds positions from another list still matches by number
                    // alone, since only the integer is compared.
                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/documents")
                {
                    // docPath is used only while searchList is null or empty; a search in progress
                    // shows its own list at the same positions.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // Example with the preference off: "manual.v2.pdf" shows
                                // "manual.v2", and "draft." keeps its trailing dot because the
                                // last character is a dot.
                                if(File(FileTypes.docPath[position]).name.last() != '.'
                                    && File(FileTypes.docPath[position]).isFile)
                                    File(FileTypes.docPath[position] as String).nameWithoutExtension
                                else File(FileTypes.docPath[position]).name
                            else File(FileTypes.docPath[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    // With isSelectingAll true the box is checked and the adapter flag is raised
                    // before any select-mode override below.
                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                // An empty sizeList makes the loop run zero times, so the box
                                // keeps its earlier state.
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    // Reached only after every name and checkbox step of this branch finished
                    // without an exception.
                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/archives")
                {
                    // archivePath gives the names here unless a non-empty searchList takes over.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // Example with the preference off: "backup.zip" shows "backup",
                                // while "logs.tar.gz" shows "logs.tar".
                                if(File(FileTypes.archivePath[position]).name.last() != '.'
                                    && File(FileTypes.archivePath[position]).isFile)
                                    File(FileTypes.archivePath[position] as String).nameWithoutExtension
                                else File(FileTypes.archivePath[position]).name
                            else File(FileTypes.archivePath[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    // When both isSelectionMode and isSelectingAll are true, neither branch here
                    // runs.
                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/apk")
                {
                    // apkPathList supplies the rows while searchList is null or empty.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // Example with the preference off: "app-release.apk" shows
                                // "app-release"; a name with no dot is shown as it is.
                                if(File(FileTypes.apkPathList[position]).name.last() != '.'
                                    && File(FileTypes.apkPathList[position]).isFile)
                                    File(FileTypes.apkPathList[position] as String).nameWithoutExtension
                                else File(FileTypes.apkPathList[position]).name
                            else File(FileTypes.apkPathList[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    // As elsewhere, the adapter flag is raised from inside the bind, not only from
                    // the code that started select all.
                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/recent_files")
                {
                    // recentFilesPath is indexed by position directly, so its order is the display
                    // order.
                    if(FileTypes.searchList.isNullOrEmpty())
                    {
                        holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                            if(!adapter.pref.getBoolean("is_show_extension", true))
                                // A recent path that was deleted fails isFile and so keeps its
                                // full name even with the preference off.
                                if(File(FileTypes.recentFilesPath[position]).name.last() != '.'
                                    && File(FileTypes.recentFilesPath[position]).isFile)
                                    File(FileTypes.recentFilesPath[position] as String).nameWithoutExtension
                                else File(FileTypes.recentFilesPath[position]).name
                            else File(FileTypes.recentFilesPath[position]).name
                    }
                    else holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        if(!adapter.pref.getBoolean("is_show_extension", true))
                            if(File(FileTypes.searchList[position] as String).name.last() != '.'
                                && File(FileTypes.searchList[position] as String).isFile)
                                File(FileTypes.searchList[position] as String).nameWithoutExtension
                            else File(FileTypes.searchList[position] as String).name
                        else File(FileTypes.searchList[position] as String).name

                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                        if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                        else View.GONE

                    if(adapter.isSelectingAll)
                    {
                        adapter.setAllSelected(true)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                    }

                    if(adapter.isSelectMode)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                    // Same three-way split as in the other categories: add a mark, clear it, or
                    // leave it during select all.
                    if(adapter.isSelectionMode && !adapter.isSelectingAll)
                    {
                        if(adapter.isAllSelected)
                        {
                            try
                            {
                                for(i in FileTypes.sizeList.indices)
                                    if(position == FileTypes.sizeList[i])
                                    {
                                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                        break
                                    }
                            }
                            catch (e: IndexOutOfBoundsException){}
                        }
                    }
                    else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                    // The last step of the recent-files branch; an exception before this point
                    // skips it.
                    FileIconBinder(holder, position)
                } else if(AppState.homePath == "/home")
                {
                    // The label is shown exactly as stored in filesList, with no extension rule;
                    // each element must be a CharSequence or the casts below throw
                    // ClassCastException.
                    holder.itemView.findViewById<TextView>(R.id.textView_recycler).text =
                        adapter.filesList[position]

                    // Each check below runs independently against a localized string resource, so
                    // when a label contains several of those strings the last matching check sets
                    // the image.
                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.downloads)))
                        // The drawable is looked up by a numeric resource id literal rather than
                        // an R.drawable name.
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230836))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.bluetooth)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230817))

                    // Example: a label containing both the photos string and the images string
                    // ends with the images drawable, because that check runs later.
                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.photos)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230943))

                    // A label containing the screenshots string and the images string likewise
                    // ends with the images drawable from the later check.
                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.screenshots)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230949))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.images)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230902))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.videos)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230963))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.music)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230928))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.documents)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230835))

                    // contains is a plain substring test, so a label that includes the
                    // recent_files string anywhere, not only as its whole text, matches.
                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.recent_files)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230946))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.archives)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230967))

                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.apk)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230812))

                    // Because favorites is checked late, a label matching it and any earlier
                    // string shows the favorites drawable.
                    if((adapter.filesList[position] as CharSequence).contains(MainActivity.instance!!.getString(R.string.favorites)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(MainActivity.instance?.getDrawable(2131230838))

                    // A label matching none of these strings gets no setImageDrawable call; this
                    // branch also sets no checkbox state and does not construct FileIconBinder.
                    if((adapter.filesList[position] as CharSequence).contains(
                            MainActivity.instance!!.getString(R.string.sdcard)))
                        holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                            MainActivity.instance?.getDrawable(2131230950))

                    // memory_card is the last check, so it overrides any earlier match, the sdcard
                    // one included.
                    if((adapter.filesList[position] as CharSequence).contains(
                            MainActivity.instance!!.getString(R.string.memory_card)
                        )) holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                        MainActivity.instance?.getDrawable(2131230918))
                }
            }
            else
            {
                // Real directory rows. Every visibleFiles entry must be a File, or the casts
                // throw ClassCastException, which is not caught.
                val fileNameTexView = holder.itemView.findViewById<TextView>(R.id.textView_recycler)

                // The extension is hidden only for regular files whose name does not end with a dot
                fileNameTexView.text =
                    if(!adapter.pref.getBoolean("is_show_extension", true))
                        // Example: for a File named "cat.jpg" the row shows "cat" with the
                        // preference off and "cat.jpg" with it on.
                        if((adapter.visibleFiles[position] as File).name.last() != '.'
                            && (adapter.visibleFiles[position] as File).isFile)
                            (adapter.visibleFiles[position] as File).nameWithoutExtension
                        else (adapter.visibleFiles[position] as File).name
                    else (adapter.visibleFiles[position] as File).name

                // The activity flag alone decides whether the checkbox appears in directory rows
                // too.
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).visibility =
                    if(MainActivity.instance?.isSelectionMode!!) View.VISIBLE
                    else View.GONE

                // Same side effect as in the virtual branches: binding a row during selectAll turns
                // on isAllSelected flag.
                if(adapter.isSelectingAll)
                {
                    // Runs for each directory row bound during select all, before the cut check
                    // and the select-mode step.
                    adapter.setAllSelected(true)
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                }

                // Disable rows whose full path is already in the list
                if(MainActivity.instance?.isCutPending!!)
                {
                    // Each row's own full path is compared, so hidden extensions do not matter.
                    // A reused view starts enabled and is disabled only when its path matches.
                    holder.itemView.isEnabled = true
                    // No break: each matching entry sets false again, and duplicates in
                    // starredPaths change nothing. An empty starredPaths leaves the row enabled.
                    for(i in adapter.starredPaths.indices)
                        // == on Kotlin strings compares contents, so a stored path spelled
                        // differently, such as with a trailing separator, does not match.
                        if(adapter.starredPaths[i] == adapter.visibleFiles[position].path)
                            holder.itemView.isEnabled = false
                }
                else holder.itemView.isEnabled = true

                // Enabled state was settled above; this step and the ones after it touch only the
                // checkbox.
                if(adapter.isSelectMode)
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = position == adapter.selectedPosition

                // In a real directory the same sizeList lookup by position decides extra marks
                // while isAllSelected is true.
                if(adapter.isSelectionMode && !adapter.isSelectingAll)
                {
                    if(adapter.isAllSelected)
                    {
                        try
                        {
                            // Example: with sizeList [2] and isAllSelected true, only row 2 gains
                            // a mark here.
                            for(i in FileTypes.sizeList.indices)
                                if(position == FileTypes.sizeList[i])
                                {
                                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                                    break
                                }
                        }
                        catch (e: IndexOutOfBoundsException){}
                    }
                }
                else if(!adapter.isSelectionMode && !adapter.isSelectingAll)
                    // Outside selection mode and select all, every directory row ends unchecked.
                    holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = false

                // Constructed last so it sees a row whose text, checkbox and enabled state are
                // already set.
                FileIconBinder(holder, position)
            }
        }
        catch (e: ConcurrentModificationException)
        {
           // After a ConcurrentModificationException the name and checkbox may be only partly set,
           // but FileIconBinder still runs; if FileIconBinder itself threw it, this second
           // construction runs it again and any new exception propagates.
           FileIconBinder(holder, position)
        } catch (e: IndexOutOfBoundsException){}
    }
}

package com.zenmevik.explorer

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the properties of the selected files, or of the last listed path, into the supplied views.
 *
 * @property name              TextView that shows the file name.
 * @property parentFolder      TextView that shows the parent folder path.
 * @property path              TextView that shows the full file path.
 * @property lastModified      TextView that shows the last-modification date.
 * @property activity          The host [AppCompatActivity] used to read localised strings.
 * @property fileActions       Utility that computes and formats file sizes and counts.
 * @property fileSize          TextView that shows the formatted file size.
 * @property filesProp         TextView that shows the number of files.
 * @property foldersProp       TextView that shows the number of folders.
 * @property typeFile          TextView that shows the folder resource label.
 */
class PropertiesLoader(
    private val name: TextView,
    private val parentFolder: TextView,
    private val path: TextView,
    private val lastModified: TextView,
    private val activity: AppCompatActivity,
    private val fileActions: FileActions,
    private val fileSize: TextView,
    private val filesProp: TextView,
    private val foldersProp: TextView,
    private val typeFile: TextView
) {
    /**
     * Loads properties for the currently selected file(s) and populates the supplied views.
     *
     * If a selection is active, details for a single selected item are shown via
     * [showSingleItemDetails] and details for multiple selected items are shown via
     * [showMultipleDetails] (after resetting the stored totals). If no selection is active,
     * details of the last entry of the path list are shown instead.
     */
    suspend fun load() {
        // MainActivity.instance must be set before this runs, because each `!!` on it throws a
        // NullPointerException when it is null. The same applies to FilesAdapter.instance below.
        val isFileSelected = MainActivity.instance?.isFileSelected()!!
        if (isFileSelected) {
            resetTotals()
            when {
                // A selection of exactly one path and one of several paths take separate branches.
                // An empty selection matches neither branch and leaves the views untouched.
                FilesAdapter.instance?.cachedPaths?.size!! == 1 -> {
                    // View updates are wrapped in Dispatchers.Main, while file-system reads stay
                    // on the caller's dispatcher, so load() may be called from a background
                    // context.
                    withContext(Dispatchers.Main) {
                        showSingleItemDetails()
                    }
                    // Anything that is not a regular file takes the folder branch. That includes a
                    // path that no longer exists.
                    if (File(lastSelectedPath()).isFile) {
                        MainActivity.instance?.setFilesCount(MainActivity.instance?.getFilesCount()!! + 1)
                        MainActivity.instance?.setFoldersCount(0)
                        val size = fileActions.formatSize(File(lastSelectedPath()).length())
                        val filesCount = MainActivity.instance?.getFilesCount()
                        val foldersCount = MainActivity.instance?.getFoldersCount()
                        withContext(Dispatchers.Main) {
                            fileSize.text = activity.getString(R.string.file_size) + " " + size
                            filesProp.text = activity.getString(R.string.files_prop) + " " + filesCount
                            foldersProp.text = activity.getString(R.string.folders_prop) + " " + foldersCount
                        }
                    } else {
                        MainActivity.instance?.setFilesCount(0)
                        MainActivity.instance?.setFoldersCount(MainActivity.instance?.getFoldersCount()!! + 1)
                        // This is typed Any because a failed folder walk yields the Int 0. The
                        // label then shows a bare "0" instead of a formatted size with a unit.
                        val size: Any = try {
                            fileActions.formatSize(fileActions.folderSize(File(lastSelectedPath())))
                        } catch (e: Exception) {
                            0
                        }
                        val filesCount = try {
                            fileActions.getFilesCount(File(lastSelectedPath()))
                        } catch (e: Exception) {
                            0
                        }
                        val foldersCount = try {
                            fileActions.getFoldersCount(File(lastSelectedPath()))
                        } catch (e: Exception) {
                            0
                        }
                        withContext(Dispatchers.Main) {
                            fileSize.text = activity.getString(R.string.file_size) + " " + size
                            filesProp.text = activity.getString(R.string.files_prop) + " " + filesCount
                            foldersProp.text = activity.getString(R.string.folders_prop) + " " + foldersCount
                        }
                    }
                }
                FilesAdapter.instance?.cachedPaths?.size!! > 1 -> {
                    // The FilesBytes, FoldersBytes and TotalBytes totals only accumulate,
                    // so they must be zeroed before the loop. Otherwise sizes from an earlier call
                    // would be added in.
                    resetTotals()
                    withContext(Dispatchers.Main) {
                        showMultipleDetails()
                    }
                    // The range's upper bound is read once. If the selection shrinks during the
                    // loop, selectedPath throws and that index is skipped.
                    for (i in 0..FilesAdapter.instance?.cachedPaths?.lastIndex!!) {
                        try {
                            if (File(selectedPath(i)).isFile) {
                                MainActivity.instance?.setFilesCount(MainActivity.instance?.getFilesCount()!! + 1)
                                // FilesBytes sums the byte lengths of selected files, and
                                // FoldersBytes sums the sizes of selected folders.
                                MainActivity.instance?.setFilesBytes(
                                    MainActivity.instance?.getFilesBytes()!! + File(selectedPath(i)).length()
                                )
                            } else if (File(selectedPath(i)).isDirectory) {
                                MainActivity.instance?.setFoldersBytes(
                                    MainActivity.instance?.getFoldersBytes()!! +
                                        fileActions.folderSize(File(selectedPath(i)))
                                )
                                MainActivity.instance?.setFoldersCount(MainActivity.instance?.getFoldersCount()!! + 1)
                                MainActivity.instance?.setFilesCount(MainActivity.instance?.getFilesCount()!! +
                                    fileActions.getFilesCount(File(selectedPath(i))))
                                MainActivity.instance?.setFoldersCount(MainActivity.instance?.getFoldersCount()!! +
                                    fileActions.getFoldersCount(File(selectedPath(i))))
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            // Skip entries that disappeared from the selection meanwhile
                        }
                    }
                    // With the totals reset beforehand, TotalBytes equals file bytes plus
                    // folder bytes. For example, files of 1000 and 500 bytes and a 2048-byte
                    // folder give 1500 + 2048 = 3548.
                    MainActivity.instance?.setTotalBytes(
                        MainActivity.instance?.getTotalBytes()!! +
                            MainActivity.instance?.getFilesBytes()!! +
                            MainActivity.instance?.getFoldersBytes()!!
                    )
                    withContext(Dispatchers.Main) {
                        fileSize.text = activity.getString(R.string.file_size) + " " +
                            fileActions.formatSize(MainActivity.instance?.getTotalBytes()!!)
                        filesProp.text = activity.getString(R.string.files_prop) + " " +
                            MainActivity.instance?.getFilesCount()
                        foldersProp.text = activity.getString(R.string.folders_prop) + " " +
                            MainActivity.instance?.getFoldersCount()
                    }
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                // Each view's existing text is its label, and values are appended after a space.
                // Running this twice on the same views would repeat the values.
                name.text = name.text.toString() + " " + File(lastListedPath()).name
                parentFolder.text = parentFolder.text.toString() + " " + File(lastListedPath()).parent
                path.text = path.text.toString() + " " + File(lastListedPath()).path
                // Date.date is the day of the month (1–31). The month, year and time are appended
                // afterwards by appendDateTime.
                lastModified.text = lastModified.text.toString() + " " + Date(File(lastListedPath()).lastModified()).date
                typeFile.text = typeFile.text.toString() + " resource/folder"
            }
            withContext(Dispatchers.Main) {
                appendDateTime { File(lastListedPath()).lastModified() }
            }

            // These defaults are shown when the path list is empty or the walk throws
            // ArrayIndexOutOfBoundsException.
            var size = "0 " + activity.getString(R.string.byte_)
            var filesCount = 0
            var foldersCount = 0
            // The `!= true` check also passes when the adapter or its path list is null. In that
            // case lastListedPath's `!!` throws.
            if (FilesAdapter.instance?.getPathList()?.isEmpty() != true) {
                try {
                    size = fileActions.formatSize(fileActions.folderSize(File(lastListedPath())))
                    filesCount = fileActions.getFilesCount(File(lastListedPath()))
                    foldersCount = fileActions.getFoldersCount(File(lastListedPath()))
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // Keep the default values
                }
            }
            withContext(Dispatchers.Main) {
                fileSize.text = activity.getString(R.string.file_size) + " " + size
                filesProp.text = activity.getString(R.string.files_prop) + " " + filesCount
                foldersProp.text = activity.getString(R.string.folders_prop) + " " + foldersCount
            }
        }
    }

    /** Resets the stored totals and counts on [MainActivity] to zero. */
    private fun resetTotals() {
        MainActivity.instance?.setFilesCount(0)
        MainActivity.instance?.setFoldersCount(0)
        MainActivity.instance?.setFilesBytes(0)
        MainActivity.instance?.setFoldersBytes(0)
        MainActivity.instance?.setTotalBytes(0)
    }

    /** Returns the last entry of the adapter's selected paths. */
    private fun lastSelectedPath(): String =
        FilesAdapter.instance?.cachedPaths!![FilesAdapter.instance?.cachedPaths?.lastIndex!!]

    /** Returns the selected path at [index]. */
    private fun selectedPath(index: Int): String =
        FilesAdapter.instance?.cachedPaths!![index]

    /** Returns the last entry of the adapter's path list. */
    private fun lastListedPath(): String =
        FilesAdapter.instance?.getPathList()!![FilesAdapter.instance?.getPathList()?.lastIndex!!]

    /** Renders name, parent folder, path and modification date of the last selected item. */
    private fun showSingleItemDetails() {
        // This must run on the main thread because it writes to views, and so does appendDateTime.
        name.text = name.text.toString() + " " + File(lastSelectedPath()).name
        parentFolder.text = parentFolder.text.toString() + " " + File(lastSelectedPath()).parent
        path.text = path.text.toString() + " " + File(lastSelectedPath()).path
        lastModified.text = lastModified.text.toString() + " " + Date(File(lastSelectedPath()).lastModified()).date
        appendDateTime { File(lastSelectedPath()).lastModified() }
    }

    /** Updates the UI for a multi-item selection; hides the name/type/date/path TextViews. */
    private fun showMultipleDetails() {
        // Views hidden here are not made visible again by this class.
        name.visibility = View.GONE
        typeFile.visibility = View.GONE
        lastModified.visibility = View.GONE
        parentFolder.text = parentFolder.text.toString() + " " + File(lastSelectedPath()).parent
        path.visibility = View.GONE
    }

    /**
     * Appends the localised month, the year and the time as "HH:MM:SS" (each part zero-padded)
     * to [lastModified], reading the timestamp through [lastModifiedOf].
     */
    private fun appendDateTime(lastModifiedOf: () -> Long) {
        // Date.month is 0-based (0–11) and is matched against Month ordinals. This relies on Month
        // declaring its constants in calendar order starting with January. Any other value appends
        // no month.
        val month = when (Date(lastModifiedOf()).month) {
            Month.January.ordinal    -> activity.getString(R.string.january)
            Month.February.ordinal   -> activity.getString(R.string.february)
            Month.March.ordinal      -> activity.getString(R.string.march)
            Month.April.ordinal      -> activity.getString(R.string.april)
            Month.May.ordinal        -> activity.getString(R.string.may)
            Month.June.ordinal       -> activity.getString(R.string.june)
            Month.Jule.ordinal       -> activity.getString(R.string.jule)
            Month.August.ordinal     -> activity.getString(R.string.august)
            Month.September.ordinal  -> activity.getString(R.string.september)
            Month.October.ordinal    -> activity.getString(R.string.october)
            Month.November.ordinal   -> activity.getString(R.string.november)
            Month.December.ordinal   -> activity.getString(R.string.december)
            else -> null
        }
        if (month != null) {
            lastModified.text = lastModified.text.toString() + " " + month
        }
        // Date.year counts years since 1900, so 1900 is added back.
        lastModified.text = lastModified.text.toString() + " " + (Date(lastModifiedOf()).year + 1900)

        val hours = Date(lastModifiedOf()).hours
        // Hours range over 0–23, and single digits get a leading zero. For example, hours 9,
        // minutes 7 and seconds 3 produce " 09:07:03".
        if (hours in 0..9) {
            lastModified.text = lastModified.text.toString() + " 0" + Date(lastModifiedOf()).hours + ":"
        } else {
            lastModified.text = lastModified.text.toString() + " " + Date(lastModifiedOf()).hours + ":"
        }

        val minutes = Date(lastModifiedOf()).minutes
        if (minutes in 0..9) {
            // Unlike the hours, no space is added here, so minutes and seconds attach directly
            // after the preceding colon.
            lastModified.text = lastModified.text.toString() + "0" + Date(lastModifiedOf()).minutes + ":"
        } else {
            lastModified.text = lastModified.text.toString() + Date(lastModifiedOf()).minutes + ":"
        }

        val seconds = Date(lastModifiedOf()).seconds
        if (seconds in 0..9) {
            lastModified.text = lastModified.text.toString() + "0" + Date(lastModifiedOf()).seconds
        } else {
            lastModified.text = lastModified.text.toString() + Date(lastModifiedOf()).seconds
        }
    }
}

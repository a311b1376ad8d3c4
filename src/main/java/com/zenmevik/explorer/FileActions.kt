/*
 * Groups the main screen's file operations around two globals, MainActivity.instance and
 * FilesAdapter.instance. Most methods read these with !! or return early, so they must be set
 * before a call. The size and count helpers walk folders recursively and treat a folder whose
 * listing is null as empty. sortList orders lists by the stored sort_mode, and showSortDialog
 * wires the eight sort buttons to one another and to SortModeListener. createFolder reloads the
 * shown folder after mkdir, and renameItem hands card renames to showMicroSdAccessDialog through
 * pendingNewFolderName.
 */
package com.zenmevik.explorer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * File-manager actions of the main screen: sizes and counts, sorting of the category lists,
 * creating and renaming, the sort dialog and the memory-card access dialog.
 */
class FileActions {

    /**
     * These fields are shared by every FileActions object. A value set through one instance is
     * seen by all of them and by other classes that read FileActions directly.
     */
    companion object {
        /**
         * Free bytes the storage must have before a paste, unzip or archive is started.
         */
        val requiredFreeSpace: Long = 100L * 1024 * 1024

        /**
         * New name of an item on the memory card, applied once the card's tree is granted.
         */
        var pendingNewFolderName: String? = null
    }

    /**
     * Picks the largest unit that size does not reach and prints two decimals in the default
     * locale. For example, 1536 gives "1.50" with the kb string, and 1048575 gives "1024.00" with
     * the kb string, since it is just under the mb bound. The default context is evaluated only
     * when none is passed.
     */
    fun formatSize(size: Long, context: Context = MainActivity.instance!!): String = when {
        // Whole bytes with no decimals. Zero and negative sizes also land here, so 0 gives "0"
        // followed by the byte_ string.
        size < 1024 -> "$size ${context.getString(R.string.byte_)}"
        size < 1024L * 1024 -> String.format("%.2f %s", size / 1024.0, context.getString(R.string.kb))
        size < 1024L * 1024 * 1024 -> String.format("%.2f %s", size / 1024.0 / 1024, context.getString(R.string.mb))
        else -> String.format("%.2f %s", size / 1024.0 / 1024 / 1024, context.getString(R.string.gb))
    }

    // Sum of the lengths of all files below folder
    fun folderSize(folder: File): Long =
        if (folder.isFile) folder.length()
        else folder.listFiles()?.sumOf { folderSize(it) } ?: 0L

    // Number of files below folder, at any depth
    fun getFilesCount(folder: File): Int =
        folder.listFiles()?.sumOf { if (it.isDirectory) getFilesCount(it) else 1 } ?: 0

    // Number of folders below folder, at any depth
    fun getFoldersCount(folder: File): Int =
        folder.listFiles()?.filter { it.isDirectory }?.sumOf { 1 + getFoldersCount(it) } ?: 0

    /**
     * Sorts the paths by the stored "sort_mode" (0/1 name, 2/3 date, 4/5 size, 6/7 extension;
     * odd values descending), as FilesAdapter does for folder listings.
     */
    fun sortList(list: MutableList<String>) {
        val settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance!!)
        // A stored value outside 0..7 matches no branch and leaves the list in its incoming order.
        when (settings.getInt("sort_mode", 0)) {
            // sortWith keeps equal elements in their prior order, so ties under any comparator
            // retain the incoming sequence.
            0 -> list.sortWith(NameIgnoreCaseComparator())
            1 -> list.sortWith(NameIgnoreCaseDescComparator())
            2 -> list.sortWith(ModifiedDayComparator())
            3 -> list.sortWith(ModifiedDayDescComparator())
            4 -> list.sortWith(SizeComparator())
            5 -> list.sortWith(SizeDescComparator())
            6 -> list.sortWith(ExtensionComparator())
            7 -> list.sortWith(ExtensionDescComparator())
        }
    }

    /**
     * Creates a folder named by the dialog's editText_Folder in the folder being shown.
     */
    fun createFolder(view: View) {
        val activity = MainActivity.instance!!
        val name = view.findViewById<EditText>(R.id.editText_Folder).text.toString().trim()
        // Without an adapter or a shown folder, this returns before any check, so not even an
        // empty name gets a toast.
        val parent = FilesAdapter.instance?.pathList?.lastOrNull() ?: return
        val folder = File(parent, name)
        // The conditions run in order, and mkdir is itself the third test. A folder is therefore
        // created only after the name is known to be non-empty and unused. mkdir creates one
        // level, so a name like "a/b" with no "a" present ends in the error toast.
        when {
            name.isEmpty() -> MessageToast(activity, activity.getString(R.string.enter_folder_name))
            folder.exists() -> MessageToast(activity, activity.getString(R.string.folder_exists))
            !folder.mkdir() -> MessageToast(activity, activity.getString(R.string.error_creating_folder))
            else -> CoroutineScope(Dispatchers.Main).launch { reloadAfterNewFolder(activity) }
        }
    }

    /**
     * Asks for a new name for the single selected item, renames it and leaves the selection.
     */
    fun renameItem() {
        // The item renamed is the last entry of cachedPaths, the one most recently added to the
        // selection. With no selection the method returns without a dialog.
        val activity = MainActivity.instance!!
        val path = FilesAdapter.instance?.cachedPaths?.lastOrNull() ?: return
        val view = LayoutInflater.from(activity).inflate(R.layout.rename_dialog, null)
        val editText = view.findViewById<EditText>(R.id.editText_rename)
        // The field starts with the current name, extension included. Pressing OK without an edit
        // therefore hits the exists branch and shows file_exists.
        editText.setText(File(path).name)
        MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.rename))
            .setView(view)
            .setPositiveButton(activity.getString(android.R.string.ok)) { dialog, _ ->
                val newName = editText.text.toString().trim()
                val target = File(File(path).parentFile, newName)
                // renameTo runs only after both checks pass. For example, renaming "a.txt" to
                // "b.txt" when "b.txt" exists shows file_exists and leaves both files as they are.
                when {
                    newName.isEmpty() -> MessageToast(activity, activity.getString(R.string.enter_name))
                    target.exists() -> MessageToast(activity, activity.getString(R.string.file_exists))
                    File(path).renameTo(target) -> activity.backPressed()
                    // On the memory card a plain rename fails; it is done through the card's
                    // tree once access is granted.
                    AppState.isMemoryCard -> {
                        // Only one pending name is held, so a later card rename replaces an
                        // earlier one that was never applied.
                        pendingNewFolderName = newName
                        showMicroSdAccessDialog(5)
                    }
                    else -> MessageToast(activity, activity.getString(R.string.error_renaming))
                }
                // Dismissed after every branch, including the toasts, so a rejected name means
                // opening the dialog again.
                dialog.dismiss()
            }
            .setNegativeButton(activity.getString(R.string.cancel), DismissListener)
            .show()
    }

    /**
     * Shows the eight sort modes; OK stores the checked one through SortModeListener.
     */
    fun showSortDialog() {
        val activity = MainActivity.instance!!
        val view = LayoutInflater.from(activity).inflate(R.layout.sort_dialog, null)
        val nameSortButton = view.findViewById<RadioButton>(R.id.name_sort)
        val nameSortDescButton = view.findViewById<RadioButton>(R.id.name_sort_desc)
        val dateSortButton = view.findViewById<RadioButton>(R.id.date_sort)
        val dateSortDescButton = view.findViewById<RadioButton>(R.id.date_sort_desc)
        val sizeSortButton = view.findViewById<RadioButton>(R.id.size_sort)
        val sizeSortDescButton = view.findViewById<RadioButton>(R.id.size_sort_desc)
        val typeSortButton = view.findViewById<RadioButton>(R.id.type_sort)
        val typeSortDescButton = view.findViewById<RadioButton>(R.id.type_sort_desc)
        // Index i is the button for sort_mode i, matching sortList's numbering. For example, a
        // stored 3 checks date_sort_desc.
        val buttons = listOf(nameSortButton, nameSortDescButton, dateSortButton, dateSortDescButton, sizeSortButton, sizeSortDescButton, typeSortButton, typeSortDescButton)
        // Runs before any listener is attached, so this initial check fires none of them. A stored
        // mode outside 0..7 leaves every button unchecked.
        buttons.getOrNull(PreferenceManager.getDefaultSharedPreferences(activity).getInt("sort_mode", 0))?.isChecked = true
        // Each listener receives the seven buttons other than its own, so checking any one of the
        // eight clears the rest.
        nameSortButton.setOnCheckedChangeListener(NameSortRadioListener(nameSortDescButton, dateSortButton, dateSortDescButton, sizeSortButton, sizeSortDescButton, typeSortButton, typeSortDescButton))
        nameSortDescButton.setOnCheckedChangeListener(NameSortDescRadioListener(nameSortButton, dateSortButton, dateSortDescButton, sizeSortButton, sizeSortDescButton, typeSortButton, typeSortDescButton))
        dateSortButton.setOnCheckedChangeListener(DateSortRadioListener(nameSortButton, nameSortDescButton, dateSortDescButton, sizeSortButton, sizeSortDescButton, typeSortButton, typeSortDescButton))
        dateSortDescButton.setOnCheckedChangeListener(DateSortDescRadioListener(nameSortButton, nameSortDescButton, dateSortButton, sizeSortButton, sizeSortDescButton, typeSortButton, typeSortDescButton))
        sizeSortButton.setOnCheckedChangeListener(SizeSortRadioListener(nameSortButton, nameSortDescButton, dateSortButton, dateSortDescButton, sizeSortDescButton, typeSortButton, typeSortDescButton))
        sizeSortDescButton.setOnCheckedChangeListener(SizeSortDescRadioListener(nameSortButton, nameSortDescButton, dateSortButton, dateSortDescButton, sizeSortButton, typeSortButton, typeSortDescButton))
        typeSortButton.setOnCheckedChangeListener(TypeSortRadioListener(nameSortButton, nameSortDescButton, dateSortButton, dateSortDescButton, sizeSortButton, sizeSortDescButton, typeSortDescButton))
        typeSortDescButton.setOnCheckedChangeListener(TypeSortDescRadioListener(nameSortButton, nameSortDescButton, dateSortButton, dateSortDescButton, sizeSortButton, sizeSortDescButton, typeSortButton))
        // SortModeListener takes the buttons in its own order: name first, the activity second,
        // then the date, size and type ascending buttons, then the four descending ones. Keep that
        // order when changing either side.
        MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sort))
            .setView(view)
            .setPositiveButton(activity.getString(android.R.string.ok),
                SortModeListener(nameSortButton, activity, dateSortButton, sizeSortButton, typeSortButton, nameSortDescButton, dateSortDescButton, sizeSortDescButton, typeSortDescButton))
            .setNegativeButton(activity.getString(R.string.cancel), DismissDialogListener)
            .show()
    }

    /**
     * Explains that the memory card's folder must be picked once, then opens the tree picker;
     * the result comes back to the owner under requestCode.
     */
    fun showMicroSdAccessDialog(requestCode: Int, owner: AppCompatActivity = MainActivity.instance!!) {
        // owner hosts the dialog and may differ from MainActivity.instance, which is still read
        // with !! for the click listener. Both must therefore exist.
        MaterialAlertDialogBuilder(owner)
            .setTitle(owner.getString(R.string.microsd_access))
            .setMessage(owner.getString(R.string.microsd_access_message))
            .setPositiveButton(owner.getString(R.string.select),
                OpenTreeClickListener(owner, MainActivity.instance!!, requestCode))
            .setNegativeButton(owner.getString(R.string.cancel), DismissAlertListener)
            .show()
    }
}

/*
 * Drives the file browser end to end under Robolectric. Each test lays out files under the
 * emulated external storage and opens a folder through the home tiles. It then acts only through
 * what a user touches: rows, the floating button, menu items and dialog buttons. Afterwards it
 * checks both the disk and the listed rows. With something selected, the floating button's dialog
 * offers Copy on its positive button, Cut on its negative and Delete on its neutral; after Copy or
 * Cut the same button pastes into the folder then shown. Each clashing name raises a Replace or Do
 * not replace dialog until its apply-to-all box is checked.
 */
package com.zenmevik.explorer

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.adapters.files.FilesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Selection and file operations (jobs 8-16), driven through the main screen, its FAB, menu and dialogs. */
@RunWith(RobolectricTestRunner::class)
class FileOpsTest {
    /**
     * Every path the tests build hangs off Robolectric's emulated external storage, which is the
     * directory the internal storage tile lists.
     */
    private val root = Environment.getExternalStorageDirectory()
    private fun file(path: String) = File(root, path)

    /** Work: a.txt, b.txt, c.txt and Dest (holding its own a.txt and c.txt); opened from the storage tile. */
    private fun openWork(): MainActivity {
        // Making Work/Dest also makes Work, so the writes below find their parent; a test that
        // needs extra files in Work creates the folder itself before calling this.
        file("Work/Dest").mkdirs()
        // Each source holds its name in capitals (A, B, C) while Dest's copies hold old, so
        // reading a pasted file tells which side it came from.
        for (n in listOf("a", "b", "c")) file("Work/$n.txt").writeText(n.uppercase())
        for (n in listOf("a", "c")) file("Work/Dest/$n.txt").writeText("old")
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Work")
        return main
    }

    /**
     * In selection mode the title reads selected/total, for example 2/4 with two of Work's four
     * rows checked; otherwise it is the folder name.
     */
    private fun title(main: MainActivity) = main.toolbar.title.toString()

    /** Picks a menu item as the toolbar does: its click listener first, then onOptionsItemSelected. */
    private fun pick(main: MainActivity, id: Int) { main.menu.performIdentifierAction(id, 0); AppDriver.idle() }

    private fun fab(main: MainActivity) { main.fab.performClick(); AppDriver.idle(2) }

    /**
     * The shown list keeps closed dialogs too, so only the newest one still showing counts; when a
     * button closes one dialog and opens another, this returns the new one.
     */
    private fun alert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

    private fun press(which: Int, applyToAll: Boolean = false) {
        val dialog = alert()
        // The !! makes the call fail on any dialog without the apply-to-all box, so applyToAll is
        // only meant for a conflict dialog.
        if (applyToAll) dialog.findViewById<CheckBox>(R.id.replace_files_checkbox)!!.isChecked = true
        dialog.getButton(which).performClick(); AppDriver.idle(2)
    }

    /** Long-presses the first name, taps the others, then Copy or Cut in the FAB's menu, opens Dest and pastes. */
    private fun pasteInDest(main: MainActivity, action: Int, vararg names: String) {
        // The long press starts selection mode and checks the first name; each later tap toggles
        // one row, so a name passed twice ends unchecked.
        AppDriver.longPress(main, names[0])
        for (n in names.drop(1)) AppDriver.tap(main, n)
        // action is BUTTON_POSITIVE for Copy or BUTTON_NEGATIVE for Cut.
        fab(main); press(action)
        AppDriver.tap(main, "Dest")
        // With a copy or cut waiting, the button pastes into Dest; any conflict dialog is left
        // open for the caller to answer.
        fab(main)
    }

    @Test
    fun selectionCountsInTitleAndCancels() {
        val main = openWork()
        AppDriver.longPress(main, "a.txt")
        // Work lists a.txt, b.txt, c.txt and Dest, hence the 4; tapping b.txt twice checks and
        // then unchecks it.
        assertEquals("1/4", title(main))
        AppDriver.tap(main, "b.txt")
        assertEquals("2/4", title(main))
        AppDriver.tap(main, "b.txt")
        assertEquals("1/4", title(main))
        pick(main, R.id.selectAll)
        assertEquals("4/4", title(main))
        pick(main, R.id.cancel_select)
        assertEquals("Work", title(main))
        // Cancelling must also empty the adapter's shared list of selected paths, not only restore
        // the title.
        assertTrue(FilesAdapter.instance!!.cachedPaths.isEmpty())
        // This item enters selection mode with nothing checked, so the first tap counts 1/4.
        pick(main, R.id.selection)
        AppDriver.tap(main, "c.txt")
        assertEquals("1/4", title(main))
    }

    @Test
    fun uncheckingANameKeepsTheNameEndingInIt() {
        // The name ba.txt ends in a.txt; checking and unchecking a.txt must drop only a.txt from
        // the selection.
        file("Work").mkdirs(); file("Work/ba.txt").writeText("BA")
        val main = openWork()
        pasteInDest(main, BUTTON_POSITIVE, "ba.txt", "a.txt", "a.txt")
        // Only ba.txt reaches Dest, and Dest's own a.txt keeps old because a.txt was no longer
        // selected.
        assertEquals("BA", file("Work/Dest/ba.txt").readText())
        assertEquals("old", file("Work/Dest/a.txt").readText())
    }

    @Test
    fun fabCreatesFolder() {
        val main = openWork()
        fab(main)
        // With nothing selected, the floating button opens the new-folder dialog instead of the
        // copy menu.
        alert().findViewById<EditText>(R.id.editText_Folder)!!.setText("New")
        press(BUTTON_POSITIVE)
        assertTrue(file("Work/New").isDirectory)
        assertTrue(AppDriver.rows(main).toString(), "New" in AppDriver.rows(main))
    }

    @Test
    fun copyThenPasteInAnotherFolder() {
        val main = openWork()
        pasteInDest(main, BUTTON_POSITIVE, "b.txt")
        assertEquals("B", file("Work/Dest/b.txt").readText())
        assertTrue(file("Work/b.txt").exists())
        // The rows are now Dest's: its own a.txt and c.txt plus the pasted b.txt, in name order.
        assertEquals(listOf("a.txt", "b.txt", "c.txt"), AppDriver.rows(main))
    }

    @Test
    fun cutThenPasteMovesTheFile() {
        val main = openWork()
        pasteInDest(main, BUTTON_NEGATIVE, "b.txt")
        assertEquals("B", file("Work/Dest/b.txt").readText())
        // Unlike Copy, Cut removes the source once the paste is done.
        assertFalse(file("Work/b.txt").exists())
    }

    @Test
    fun folderOffersCopyAgainAfterDownloads() {
        file("Work").mkdirs(); file("Work/a.txt").writeText("A")
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.downloads))   // there the FAB only deletes
        main.onBackPressed(); AppDriver.idle()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Work")
        AppDriver.longPress(main, "a.txt")
        fab(main)
        // The positive button must read Copy again, so the delete-only state of Downloads must not
        // carry over into an ordinary folder.
        assertEquals(main.getString(R.string.copy_string), alert().getButton(BUTTON_POSITIVE).text)
    }

    @Test
    fun deleteAfterConfirmation() {
        val main = openWork()
        AppDriver.longPress(main, "a.txt")
        AppDriver.tap(main, "Dest")
        // Delete asks once more; the positive press confirms it.
        fab(main); press(BUTTON_NEUTRAL)
        press(BUTTON_POSITIVE)
        assertFalse(file("Work/a.txt").exists())
        // Dest goes together with its own a.txt and c.txt, so folders are deleted with their
        // contents.
        assertFalse(file("Work/Dest").exists())
        assertEquals(listOf("b.txt", "c.txt"), AppDriver.rows(main))
    }

    @Test
    fun renameSelectedItem() {
        val main = openWork()
        AppDriver.longPress(main, "a.txt")
        pick(main, R.id.rename)
        alert().findViewById<EditText>(R.id.editText_rename)!!.setText("z.txt")
        press(BUTTON_POSITIVE)
        assertEquals("A", file("Work/z.txt").readText())
        assertFalse(file("Work/a.txt").exists())
        // Renaming ends selection mode, and the rebuilt list places z.txt after Dest.
        assertEquals("Work", title(main))
        assertEquals(listOf("b.txt", "c.txt", "Dest", "z.txt"), AppDriver.rows(main))
    }

    @Test
    fun propertiesOfSelectionAndFolder() {
        val main = openWork()
        AppDriver.longPress(main, "a.txt")
        AppDriver.tap(main, "Dest")
        pick(main, R.id.properties_menu); AppDriver.idle(2)
        fun text(id: Int) = alert().findViewById<TextView>(id)!!.text.toString()
        // The counts reach into folders: a.txt plus Dest's a.txt and c.txt make 3 files, and Dest
        // is the 1 folder; each label ends in a space and the number.
        assertTrue(text(R.id.files_prop), text(R.id.files_prop).endsWith(" 3"))
        assertTrue(text(R.id.folders_prop), text(R.id.folders_prop).endsWith(" 1"))
        press(BUTTON_POSITIVE)
        pick(main, R.id.cancel_select)
        // With no selection the dialog describes the shown folder: Work's three files plus Dest's
        // two make 5.
        pick(main, R.id.properties_menu); AppDriver.idle(2)
        assertTrue(text(R.id.name_file), text(R.id.name_file).endsWith(" Work"))
        assertTrue(text(R.id.files_prop), text(R.id.files_prop).endsWith(" 5"))
    }

    @Test
    fun shareSelectionStartsChooser() {
        val main = openWork()
        AppDriver.longPress(main, "a.txt")
        AppDriver.tap(main, "b.txt")
        // Two selected files go out through a chooser wrapping one ACTION_SEND_MULTIPLE intent
        // with a stream URI per file.
        pick(main, R.id.share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION")
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun apkDialogInstallsUnzipsAndOpens() {
        file("Work").mkdirs()
        // The archive holds one AndroidManifest.xml entry, so unpacking it leaves a file that can
        // be found by name.
        ZipOutputStream(file("Work/app.apk").outputStream()).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write("m".toByteArray()); it.closeEntry()
        }
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Work")
        AppDriver.tap(main, "app.apk")
        // Install first asks for the install permission with request code 1.
        press(BUTTON_NEUTRAL)
        assertEquals(1, shadowOf(main).lastRequestedPermission.requestCode)
        // Answering with 0, PackageManager's PERMISSION_GRANTED, lets the app start the system
        // installer on the tapped file.
        main.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.REQUEST_INSTALL_PACKAGES), intArrayOf(0))
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertTrue(install.data.toString(), install.data.toString().endsWith("app.apk"))
        AppDriver.tap(main, "app.apk")
        press(BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        AppDriver.tap(main, "app.apk")
        press(BUTTON_NEGATIVE); AppDriver.idle(2)
        // Negative unpacks the archive; all of storage is walked so the check does not depend on
        // the folder the entry lands in.
        assertTrue(root.walk().map { it.name }.toList().toString(), root.walk().any { it.name == "AndroidManifest.xml" })
    }

    /** A device with a mounted memory card, "card" beside internal storage: the app's files folder on each. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class CardContext : ShadowContextImpl() {
        /**
         * Internal storage comes first and the card second; with this second entry, the home
         * screen shows the memory card tile.
         */
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(Environment.getExternalStorageDirectory(), card()).map { File(it, APP_FILES) }.toTypedArray()
        companion object {
            // Creating this path on the card also creates the Android folder that the card's root
            // then lists.
            const val APP_FILES = "Android/data/com.zenmevik.explorer/files"
            // The card sits beside the emulated internal storage, so neither root lies inside the
            // other.
            fun card() = File(Environment.getExternalStorageDirectory().parentFile, "card")
        }
    }

    @Test
    @Config(shadows = [CardContext::class])
    fun copyPastedOntoTheMemoryCardThroughTheMenu() {
        val card = CardContext.card()
        ShadowEnvironment.setExternalStorageState(File(card, CardContext.APP_FILES).apply { mkdirs() }, Environment.MEDIA_MOUNTED)
        File(card, "DCIM").mkdirs(); File(card, "song.mp3").writeText("mp3")
        file("Inbox").mkdirs(); file("Inbox/letter.txt").writeText("Dear")
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.memory_card))
        assertEquals(listOf("Android", "DCIM", "song.mp3"), AppDriver.rows(main))
        main.onBackPressed(); AppDriver.idle()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Inbox")
        AppDriver.longPress(main, "letter.txt")
        // letter.txt is copied, and the storage switch goes through the menu while the copy waits.
        fab(main); press(BUTTON_POSITIVE)
        pick(main, R.id.microsd_menu)
        assertEquals(main.getString(R.string.memory_card), title(main))
        // On the card, the same menu item is retitled to lead back to internal storage.
        assertEquals(main.getString(R.string.sdcard), main.menu.findItem(R.id.microsd_menu).title)
        AppDriver.tap(main, "DCIM")
        fab(main)
        // The paste crossed storages: the card gets the letter, and the internal source stays, as
        // Copy leaves it.
        assertEquals("Dear", File(card, "DCIM/letter.txt").readText())
        assertTrue(file("Inbox/letter.txt").exists())
        pick(main, R.id.microsd_menu)                  // no paste waits: the other storage with the browsing menu
        assertEquals(listOf(main.getString(R.string.sdcard), "Inbox"), listOf(title(main), AppDriver.rows(main).last()))
        assertEquals(main.getString(R.string.memory_card), main.menu.findItem(R.id.microsd_menu).title)
        assertTrue(main.menu.findItem(R.id.search).isVisible)
        // Entered by its tile, the card's item names Internal storage; one pick opens it while a cut waits
        main.onBackPressed(); AppDriver.idle()
        AppDriver.tap(main, main.getString(R.string.memory_card))
        AppDriver.longPress(main, "song.mp3")
        // song.mp3 is cut on the card, and the menu switch back must keep that cut waiting until
        // Inbox.
        fab(main); press(BUTTON_NEGATIVE)
        pick(main, R.id.microsd_menu)
        assertEquals(main.getString(R.string.sdcard), title(main))
        AppDriver.tap(main, "Inbox")
        fab(main)
        assertEquals("mp3", file("Inbox/song.mp3").readText())
        // Moving across storages removes the card's original.
        assertFalse(File(card, "song.mp3").exists())
    }

    // Rules of the paste: Replace / Do not replace, "apply to all", and cut removing its sources.

    @Test
    fun copyReplaceAsksPerConflictUnlessAppliedToAll() {
        val main = openWork()
        pasteInDest(main, BUTTON_POSITIVE, "a.txt", "b.txt", "c.txt")
        press(BUTTON_POSITIVE)                     // a.txt: replace, this one only
        press(BUTTON_NEGATIVE)                     // c.txt asks again: keep it
        // Only a.txt and c.txt clash with Dest, so b.txt is pasted without a dialog.
        assertEquals(listOf("A", "B", "old"), listOf("a", "b", "c").map { file("Work/Dest/$it.txt").readText() })
    }

    @Test
    fun copyApplyToAll() {
        val main = openWork()
        pasteInDest(main, BUTTON_POSITIVE, "a.txt", "b.txt", "c.txt")
        press(BUTTON_NEGATIVE, applyToAll = true)  // keep a.txt and every later conflict
        assertEquals(listOf("old", "B", "old"), listOf("a", "b", "c").map { file("Work/Dest/$it.txt").readText() })
        // The new source text tells a replaced a.txt from a kept one in the second round.
        file("Work/a.txt").writeText("A2")
        main.onBackPressed(); AppDriver.idle()
        pasteInDest(main, BUTTON_POSITIVE, "a.txt", "b.txt", "c.txt")
        // Now all three names clash, b.txt too since the first round, and one checked box answers
        // them all.
        press(BUTTON_POSITIVE, applyToAll = true)  // replace a.txt and every later conflict
        assertEquals(listOf("A2", "B", "C"), listOf("a", "b", "c").map { file("Work/Dest/$it.txt").readText() })
    }

    @Test
    fun cutIntoItsOwnFolderEndsThePaste() {
        val main = openWork()
        AppDriver.longPress(main, "a.txt")
        AppDriver.tap(main, "b.txt")
        fab(main); press(BUTTON_NEGATIVE)
        fab(main)                                  // pasted where a.txt and b.txt already lie
        // No conflict dialog appears although every name already exists there, and both files keep
        // their content.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(listOf("A", "B"), listOf("a", "b").map { file("Work/$it.txt").readText() })
        assertEquals(listOf("a.txt", "b.txt", "c.txt", "Dest"), AppDriver.rows(main))
    }

    @Test
    fun cutRemovesMovedSourcesAndKeepsSkippedOnes() {
        val main = openWork()
        pasteInDest(main, BUTTON_NEGATIVE, "a.txt")
        // Keeping Dest's a.txt skips that move, so the cut leaves its source in place.
        press(BUTTON_NEGATIVE)
        assertEquals("A", file("Work/a.txt").readText())
        assertEquals("old", file("Work/Dest/a.txt").readText())
        main.onBackPressed(); AppDriver.idle()
        pasteInDest(main, BUTTON_NEGATIVE, "a.txt", "b.txt", "c.txt")
        press(BUTTON_POSITIVE, applyToAll = true)
        assertEquals(listOf("A", "B", "C"), listOf("a", "b", "c").map { file("Work/Dest/$it.txt").readText() })
        // With every clash replaced, all three sources are gone and Work holds only Dest.
        assertEquals(listOf("Dest"), file("Work").list()!!.toList())
    }
}

/*
 * Robolectric tests of the archive features, driven through AppDriver as a user would. They cover
 * zipping a selection with or without a password, adding to an existing archive after a confirm,
 * and unzipping encrypted archives. They also cover browsing inside an encrypted archive,
 * unpacking its entries into a folder, and the error paths. Fixtures are built with zip4j
 * directly, and results are checked on disk or through toasts. Dialogs are reached as
 * ShadowDialog's latest dialog, and each button click is followed by a long idle so the background
 * work finishes.
 */
package com.zenmevik.explorer

import android.content.Intent
import android.os.Environment
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zenmevik.explorer.activities.main.MainActivity
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    /**
     * Robolectric's external storage directory; every fixture file is placed under it.
     */
    private val root = Environment.getExternalStorageDirectory()
    /**
     * Where the app writes new archives and unpacked folders, as the assertions below show.
     */
    private val archives = File(root, "Files X/Archives")

    /** Builds a zip of the given files with zip4j, AES-encrypted when a password is given. */
    private fun zip(zip: File, password: String, vararg files: File) {
        val params = ZipParameters()
        // With an empty password the parameters stay at their defaults, so entries are stored
        // unencrypted; otherwise they are AES-encrypted.
        if (password.isNotEmpty()) { params.isEncryptFiles = true; params.encryptionMethod = EncryptionMethod.AES }
        // zip4j gets a null password for an empty string, and each file is added under its own
        // name, so s.txt becomes the entry s.txt.
        ZipFile(zip, password.toCharArray().takeIf { password.isNotEmpty() }).use { z -> files.forEach { z.addFile(it, params) } }
    }

    /** The latest alert, waited for past the progress dialogs of the free-space checks. */
    private fun dialog(): AlertDialog {
        // Idles up to 100 times, checking before each round whether the latest dialog is already
        // an AlertDialog; the cast below fails if none appears.
        repeat(100) { if (ShadowDialog.getLatestDialog() !is AlertDialog) AppDriver.idle() }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Four seconds of looper time per round give archive work started by the button time to
     * finish.
     */
    private fun click(button: Int) { dialog().getButton(button).performClick(); AppDriver.idle(4) }

    /** Starts the app in Docs holding a.txt, b.txt and secret.zip (s.txt under the password "pw"). */
    private fun openDocs(): MainActivity {
        File(root, "Docs").mkdirs()
        File(root, "Docs/a.txt").writeText("alpha")
        File(root, "Docs/b.txt").writeText("beta")
        // s.txt is written at the storage root; only its copy inside secret.zip is read later.
        zip(File(root, "Docs/secret.zip"), "pw", File(root, "s.txt").apply { writeText("secret") })
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        AppDriver.tap(main, "Docs")
        return main
    }

    /**
     * Long-presses one row to select it, opens the create-archive form from the menu and fills it.
     * A null password ticks zip_password_check instead of typing one; any string, the empty one
     * included, goes into the password field.
     */
    private fun zipSelection(main: MainActivity, row: String, name: String, password: String?) {
        AppDriver.longPress(main, row)
        main.menu.performIdentifierAction(R.id.create_archive, 0); AppDriver.idle()
        dialog().findViewById<EditText>(R.id.zip_name)!!.setText(name)
        if (password == null) dialog().findViewById<CheckBox>(R.id.zip_password_check)!!.isChecked = true
        else dialog().findViewById<EditText>(R.id.zip_password)!!.setText(password)
        click(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Sorted, so the assertions do not depend on the order of entries inside the archive.
     */
    private fun entries(zip: File) = ZipFile(zip).use { z -> z.fileHeaders.map { it.fileName }.sorted() }

    @Test
    fun createArchiveWithPassword() {
        val main = openDocs()
        zipSelection(main, "a.txt", "pack", "pw")
        // The name typed, pack, becomes pack.zip in the Archives folder.
        val zip = File(archives, "pack.zip")
        assertTrue(ZipFile(zip).isEncrypted)
        // Decrypting with the same password must give back the original text.
        ZipFile(zip, "pw".toCharArray()).use { it.extractAll(File(root, "out").path) }
        assertEquals("alpha", File(root, "out/a.txt").readText())
    }

    @Test
    fun addToExistingArchiveAfterConfirm() {
        archives.mkdirs()
        val old = File(root, "old.txt").apply { writeText("old") }
        // Creates Archives/pack.zip beforehand, unencrypted and holding old.txt, so the new
        // archive's name is already taken.
        zip(File(archives, "pack.zip"), "", old)
        val main = openDocs()
        zipSelection(main, "b.txt", "pack", null)
        // The name clash leads to a confirm; until it is accepted, the archive still holds only
        // old.txt.
        assertEquals(listOf("old.txt"), entries(File(archives, "pack.zip")))
        click(AlertDialog.BUTTON_POSITIVE)
        // Accepting adds b.txt beside old.txt rather than replacing the archive.
        assertEquals(listOf("b.txt", "old.txt"), entries(File(archives, "pack.zip")))
    }

    @Test
    fun unzipAsksPasswordOfEncryptedArchive() {
        val main = openDocs()
        AppDriver.tap(main, "secret.zip")
        // In the dialog shown on tapping an archive, the negative button leads to the unpack
        // password prompt.
        click(AlertDialog.BUTTON_NEGATIVE)
        dialog().findViewById<EditText>(R.id.unzip_pass)!!.setText("pw")
        click(AlertDialog.BUTTON_POSITIVE)
        // Unpacked into a folder named after the archive without its extension.
        assertEquals("secret", File(archives, "secret/s.txt").readText())
    }

    @Test
    fun wrongPasswordEndsInUnpackingError() {
        val main = openDocs()
        AppDriver.tap(main, "secret.zip")
        click(AlertDialog.BUTTON_NEGATIVE)
        dialog().findViewById<EditText>(R.id.unzip_pass)!!.setText("bad")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(main.getString(R.string.error_unpacking_archive), ShadowToast.getTextOfLatestToast())
        // A wrong password shows the unpacking-error toast and leaves no folder behind.
        assertFalse(File(archives, "secret").exists())
    }

    @Test
    fun openEncryptedArchiveAndUnpackEntryIntoFolder() {
        val main = openDocs()
        AppDriver.tap(main, "secret.zip")
        // Here the positive button opens the archive for browsing instead of unpacking it.
        click(AlertDialog.BUTTON_POSITIVE)
        dialog().findViewById<EditText>(R.id.unzip_pass)!!.setText("pw")
        click(AlertDialog.BUTTON_POSITIVE); AppDriver.idle(2)
        assertEquals(listOf("s.txt"), AppDriver.rows(main))
        // After the password, the list shows the archive's entries and the toolbar shows the
        // archive's name.
        assertEquals("secret.zip", main.toolbar.title.toString())
        AppDriver.longPress(main, "s.txt")
        // unpack_to marks the selected entry; going back to Docs and pressing the FAB drops it
        // there.
        AppDriver.menu(main, R.id.unpack_to)
        main.onBackPressed(); AppDriver.idle()
        assertEquals("Docs", main.toolbar.title.toString())
        main.fab.performClick(); AppDriver.idle(2)
        assertEquals("secret", File(root, "Docs/s.txt").readText())
        assertTrue("s.txt" in AppDriver.rows(main))
        // The temporary extraction folder under the app's data directory is gone once the entry is
        // unpacked.
        assertFalse(File(root, "Android/data/${main.packageName}/.temp/secret").exists())
    }

    @Test
    fun unpackToReplaceAllGoesOnPastAFreeEntry() {
        // a, b and c hold A, B and C in a new folder. openDocs later writes Docs/a.txt and
        // Docs/b.txt, so a and b conflict there and c does not.
        val sources = listOf("a", "b", "c").map { File(root, "new/$it.txt").apply { parentFile!!.mkdirs(); writeText(it.uppercase()) } }
        File(root, "Docs").mkdirs(); zip(File(root, "Docs/three.zip"), "pw", *sources.toTypedArray())
        val main = openDocs()
        AppDriver.tap(main, "three.zip")
        click(AlertDialog.BUTTON_POSITIVE)
        dialog().findViewById<EditText>(R.id.unzip_pass)!!.setText("pw")
        click(AlertDialog.BUTTON_POSITIVE); AppDriver.idle(2)
        // Selects in the order a, c, b, so the free c.txt falls between the two conflicts.
        AppDriver.longPress(main, "a.txt")
        AppDriver.tap(main, "c.txt")
        AppDriver.tap(main, "b.txt")
        AppDriver.menu(main, R.id.unpack_to)
        main.onBackPressed(); AppDriver.idle()
        main.fab.performClick(); AppDriver.idle(2)
        // Ticking replace_files_checkbox applies the answer to later conflicts as well, so one
        // confirm covers both.
        dialog().findViewById<CheckBox>(R.id.replace_files_checkbox)!!.isChecked = true
        click(AlertDialog.BUTTON_POSITIVE)          // a.txt, and every later conflict: replace; c.txt is free
        assertEquals(listOf("A", "B", "C"), listOf("a", "b", "c").map { File(root, "Docs/$it.txt").readText() })
    }

    @Test
    fun zipFailureClosesProgressWithToast() {
        // A plain file takes the place of the Archives folder, so the archive cannot be written
        // into it.
        File(root, "Files X").mkdirs(); archives.writeText("not a folder")
        val main = openDocs()
        zipSelection(main, "a.txt", "pack", "pw")
        // After the failure no dialog is still showing and some toast has been shown.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertTrue(ShadowToast.getTextOfLatestToast() != null)
    }

    @Test
    fun zipFormWithoutPasswordReopensWithToast() {
        val main = openDocs()
        // An empty string is typed into the password field instead of ticking the checkbox.
        zipSelection(main, "a.txt", "pack", "")
        assertEquals(main.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast())
        // The form reopens with the name still filled in, and no archive is written.
        assertEquals("pack", dialog().findViewById<EditText>(R.id.zip_name)!!.text.toString())
        assertFalse(File(archives, "pack.zip").exists())
    }

    @Test
    fun openPlainArchiveGoesToOtherApps() {
        File(root, "Docs").mkdirs()
        zip(File(root, "Docs/plain.zip"), "", File(root, "p.txt").apply { writeText("p") })
        val main = openDocs()
        AppDriver.tap(main, "plain.zip")
        // For an unencrypted archive, the positive button hands the file to another app through
        // ACTION_VIEW with type application/zip.
        click(AlertDialog.BUTTON_POSITIVE)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/zip", intent.type)
    }
}

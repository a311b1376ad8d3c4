/*
 * Drives the app's settings screen under Robolectric the way a user would. Each test starts the
 * main screen through AppDriver and opens settings from its menu, then acts on preferences and
 * checks the main screen, stored preferences, cache files, toasts or started intents. openSettings
 * must run first, because it sets the settings field that exportTo and the intent checks read.
 * Export and import go through FolderProvider, a documents provider over a test folder, and the
 * test answers the picker intents with URIs that FolderProvider serves. Asynchronous work is
 * awaited by bounded loops of AppDriver.idle() that stop idling once the expected effect shows.
 */
package com.zenmevik.explorer

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.zenmevik.explorer.activities.SettingsActivity
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.feedback.AboutFragment
import com.zenmevik.explorer.feedback.FeedbackFragment
import com.zenmevik.explorer.feedback.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by openSettings and read afterwards by exportTo and by the intent and toast checks, so
     * openSettings must run before either of them.
     */
    private lateinit var settings: SettingsActivity

    /** Glide is a process-wide singleton; a new process opens its cache in this test's data folder. */
    /** Main menu → Settings, as the user opens it; returns the settings list. */
    private fun openSettings(main: MainActivity): SettingsFragment {
        AppDriver.menu(main, R.id.settings)
        // nextStartedActivity takes the intent the menu click started off the queue, so the
        // settings screen is built from exactly that intent, extras included.
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The settings list lives in R.id.container; the cast throws if something else, or
        // nothing, is there.
        return settings.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
    }

    /**
     * Glide's default disk cache folder under cacheDir. mkdirs runs on every call, so the path is
     * there again even after the app has deleted the folder, and later writes and exists checks
     * never meet a missing parent.
     */
    private fun cacheFolder(main: MainActivity) = File(main.cacheDir, "image_manager_disk_cache").apply { mkdirs() }

    @Test
    fun darkModeRecreatesTheMainScreenDark() {
        val main = AppDriver.start()
        // A light theme at start is the precondition. After idling, the main screen is read
        // through MainActivity.instance rather than main, because the switch may leave a new
        // activity in its place.
        assertEquals(R.style.WhiteTheme, main.themeId)
        openSettings(main).findPreference<Preference>("is_dark_mode")!!.performClick()
        AppDriver.idle()
        assertEquals(R.style.DarkTheme, MainActivity.instance!!.themeId)
    }

    @Test
    fun russianLabelsOnTheMainScreen() {
        val main = AppDriver.start()
        val lang = openSettings(main).findPreference<ListPreference>("lang")!!
        // What the list's dialog does with the picked entry
        if (lang.callChangeListener("ru")) lang.value = "ru"
        // Idling lets the language change reach the main screen before its rows are read; on
        // failure the assertion message prints every row.
        AppDriver.idle()
        assertTrue(AppDriver.rows(MainActivity.instance!!).toString(), "Избранное" in AppDriver.rows(MainActivity.instance!!))
    }

    @Test
    fun maximumCacheSize() {
        val main = AppDriver.start()
        val size = openSettings(main).findPreference<Preference>("maximum_cache_size")!!
        size.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            // The bar is moved in code. The test then expects 524288000 bytes to be stored, which
            // is 500 × 1024 × 1024, and later expects a summary containing 500.
            findViewById<SeekBar>(R.id.cache_size_seekBar)!!.progress = 60
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        AppDriver.idle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // This reads the default shared preferences as a Long, so it passes only once the positive
        // button has stored the size.
        assertEquals(524288000L, prefs.getLong("maximum_cache_size", 0))
        // Apply without moving the bar keeps the stored size
        size.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(524288000L, prefs.getLong("maximum_cache_size", 0))
        assertTrue(size.summary.toString(), size.summary.toString().contains("500"))
    }

    @Test
    fun clearCache() {
        val main = AppDriver.start()
        // One file of 4096 bytes; the summary check below only needs a 4 somewhere in it, whatever
        // unit formatSize picks.
        File(cacheFolder(main), "thumb").writeBytes(ByteArray(4096))
        val clear = openSettings(main).findPreference<Preference>("clear_cache")!!
        // The test idles before reading the summary so that the computed cache size has been
        // filled in.
        AppDriver.idle()
        assertTrue(clear.summary.toString(), clear.summary.toString().contains("4"))
        clear.performClick()
        // Waits for the clear by idling at most 30 times and skipping the idle once the file is
        // gone.
        repeat(30) { if (File(cacheFolder(main), "thumb").exists()) AppDriver.idle() }
        assertFalse(File(cacheFolder(main), "thumb").exists())
        // After clearing, the summary must match exactly how the app formats a size of 0.
        assertEquals(main.getString(R.string.cache_size, FileActions().formatSize(0)), clear.summary.toString())
    }

    @Test
    fun startClearsACacheLargerThanTheMaximum() {
        // No activity runs yet, so the cache is filled through the application before start-up
        // reads the limit.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val folder = File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }
        File(folder, "big").writeBytes(ByteArray(2048))
        File(folder, "kept").writeBytes(ByteArray(10))
        // commit rather than apply, so the value is on disk before the app starts. The two files
        // total 2058 bytes: against a 4096 limit the cache is kept, but on the next start with
        // 1024 it is over the limit and gets cleared.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("maximum_cache_size", 4096).commit()
        AppDriver.start()
        assertTrue(File(folder, "big").exists())
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("maximum_cache_size", 1024).commit()
        AppDriver.start()
        // Only big is checked here; whether kept survives is not asserted.
        repeat(10) { if (File(folder, "big").exists()) AppDriver.idle() }
        assertFalse(File(folder, "big").exists())
    }

    @Test
    fun aboutAndFeedback() {
        val main = AppDriver.start()
        openSettings(main).findPreference<Preference>("feedback")!!.performClick()
        AppDriver.idle()
        // Opening feedback replaces the list in the container and retitles the toolbar.
        assertEquals(main.getString(R.string.feedback), settings.toolbar.title.toString())
        val feedback = settings.supportFragmentManager.findFragmentById(R.id.container) as FeedbackFragment
        feedback.findPreference<Preference>("telegram")!!.performClick()
        // nextStartedActivity removes each intent as it is read, so every check sees only the
        // intent started by the click just before it.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).nextStartedActivity.action)
        feedback.findPreference<Preference>("share_the_app")!!.performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).nextStartedActivity.action)
        feedback.findPreference<Preference>("email")!!.performClick()
        val mail = shadowOf(settings).nextStartedActivity.data.toString()
        // The mail URI must carry the app's version name and code in this exact form, as the test
        // build reports them.
        assertTrue(mail, mail.contains(" 1.0 (Build 1)"))
        // Back pops the feedback page and brings the settings list back into the container.
        settings.onBackPressed(); AppDriver.idle()
        assertTrue(settings.supportFragmentManager.findFragmentById(R.id.container) is SettingsFragment)
        (settings.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment)
            .findPreference<Preference>("about")!!.performClick()
        AppDriver.idle()
        val about = settings.supportFragmentManager.findFragmentById(R.id.container) as AboutFragment
        // The about page is a single TextView holding the app name and the formatted version on
        // two lines.
        assertEquals(main.getString(R.string.app_name) + "\n" + main.getString(R.string.version, "1.0"), (about.view as TextView).text.toString())
    }

    @Test
    fun importOfAFileThatCannotBeOpenedKeepsTheSettings() {
        val main = AppDriver.start()
        // A stored value that the failed import must leave unchanged.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("is_show_hidden_files", true).commit()
        openSettings(main).findPreference<Preference>("import_settings")!!.performClick()
        // The import starts a picker for a result. Answering it with a URI of a file that was
        // never created makes the read fail.
        val pick = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(main.filesDir, "gone.xml"))))
        // Idles until a second toast has shown, for at most 40 rounds; the latest toast must be
        // the error.
        repeat(40) { if (ShadowToast.shownToastCount() < 2) AppDriver.idle() }
        // The expected prefix is the error message formatted with an empty detail, so the check
        // assumes the detail sits at the end of the message.
        val failed = main.getString(R.string.error_importing_settings, "")
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(failed))
        // The default preferences file is read straight from disk, so the check sees what was
        // written, not only what is held in memory.
        val stored = File("${main.filesDir.parent}/shared_prefs/${main.packageName}_preferences.xml")
        assertTrue(stored.readText(), stored.readText().contains("is_show_hidden_files\" value=\"true"))
    }

    /** The system's folder picker: a documents provider over one folder the test makes. */
    class FolderProvider : DocumentsProvider() {
        /**
         * dir is shared through the companion because Robolectric, not the test, builds the
         * provider; exportTo sets it before each use.
         */
        companion object { lateinit var dir: File; const val AUTHORITY = "test.folder" }
        /**
         * Document ids are flat: root maps to dir, and any other id maps to a file of that name
         * directly inside dir.
         */
        private fun file(id: String) = if (id == "root") dir else File(dir, id)
        /**
         * MatrixCursor's row builder drops columns that are not in the projection. With no
         * projection, the rows therefore carry only the id and the name.
         */
        private fun cursor(projection: Array<String>?, files: List<File>) =
            MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
                // Every row claims delete, create and write support, so the app may create and
                // overwrite files in the picked tree.
                for (f in files) newRow().add(Document.COLUMN_DOCUMENT_ID, if (f == dir) "root" else f.name)
                    .add(Document.COLUMN_DISPLAY_NAME, f.name).add(Document.COLUMN_MIME_TYPE,
                        if (f.isDirectory) Document.MIME_TYPE_DIR else "text/xml")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_WRITE)
            }
        override fun onCreate() = true
        /**
         * No roots are listed; the tree URI handed back by the test is the only way into dir.
         */
        override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        override fun queryDocument(id: String, projection: Array<String>?) = cursor(projection, listOf(file(id)))
        /**
         * The parent is ignored and children are always the entries of dir. When dir does not
         * exist, listFiles gives null and the !! throws.
         */
        override fun queryChildDocuments(parent: String, projection: Array<String>?, sortOrder: String?) =
            cursor(projection, dir.listFiles()!!.toList())
        /**
         * Answers true for any pair, so every id counts as inside the picked tree.
         */
        override fun isChildDocument(parent: String, id: String) = true
        /**
         * parseMode turns a mode string such as w or rwt into the flags used to open the file.
         */
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
        /**
         * Creates the file directly in dir and returns its name as the new id. When dir is
         * missing, createNewFile throws IOException, which is the case the gone-folder export
         * meets.
         */
        override fun createDocument(parent: String, mime: String, name: String): String { File(dir, name).createNewFile(); return name }
        override fun deleteDocument(id: String) { file(id).delete() }
    }

    /** Export on the settings list, the system's folder picker returning [dir]; returns [dir]. */
    private fun exportTo(dir: File): File {
        // Must be set before the provider is created, since all its queries read dir.
        FolderProvider.dir = dir
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and is guarded by MANAGE_DOCUMENTS for both reading and writing, which is
        // why these fields are set.
        Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
            authority = FolderProvider.AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission })
        (settings.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment)
            .findPreference<Preference>("export_settings")!!.performClick()
        // Export must ask for a document tree. The answer is the tree URI of the root document,
        // which the provider maps to dir.
        val tree = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.action)
        shadowOf(settings).receiveResult(tree.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root")))
        return dir
    }

    @Test
    fun exportToAFolderThatIsGoneSaysItFailed() {
        val main = AppDriver.start()
        openSettings(main)
        // This folder is never created, so creating or listing anything in it fails.
        exportTo(File(main.filesDir, "gone"))
        // Idles until the first toast shows, for at most 10 rounds.
        repeat(10) { if (ShadowToast.shownToastCount() == 0) AppDriver.idle() }
        val failed = main.getString(R.string.error_exporting_settings, "")
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(failed))
    }

    @Test
    fun exportThenImport() {
        val main = AppDriver.start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // A value that can be recognised in the exported XML.
        prefs.edit().putBoolean("is_show_hidden_files", true).commit()
        val fragment = openSettings(main)
        // The export is expected under the default preferences file name, directly in the picked
        // folder.
        val exported = File(exportTo(File(main.filesDir, "picked").apply { mkdirs() }), "${main.packageName}_preferences.xml")
        // The file can exist before its content is written, so the wait also needs a non-zero
        // length.
        repeat(10) { if (!exported.exists() || exported.length() == 0L) AppDriver.idle() }
        assertTrue(exported.readText(), exported.readText().contains("is_show_hidden_files\" value=\"true"))
        assertEquals(main.getString(R.string.successful_export_of_settings, exported.name), ShadowToast.getTextOfLatestToast())

        // Flipping the value before the import lets the final check prove that the value came from
        // the file.
        prefs.edit().putBoolean("is_show_hidden_files", false).commit()
        fragment.findPreference<Preference>("import_settings")!!.performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The import ends the process once it has restarted the main screen; the test process stays.
        if (System.getSecurityManager() == null) System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) {
                if (Thread.currentThread().stackTrace.any { "SettingsFragment" in it.className }) throw SecurityException("exit")
            }
        })
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        var restart: Intent? = null
        // Polls for at most 40 rounds. Reading takes intents off the queue, so intents without a
        // component are passed over and the loop settles on the first one that has a component.
        repeat(40) { if (restart?.component == null) { AppDriver.idle(); restart = shadowOf(settings).nextStartedActivity } }
        assertEquals(MainActivity::class.java.name, restart!!.component!!.className)
        assertTrue(restart!!.getBooleanExtra("is_import", false))
        // Read from the file on disk, so the check sees the value the import actually wrote.
        val stored = File("${main.filesDir.parent}/shared_prefs/${main.packageName}_preferences.xml")
        assertTrue(stored.readText().contains("is_show_hidden_files\" value=\"true"))
    }
}

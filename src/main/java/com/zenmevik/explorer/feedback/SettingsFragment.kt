/*
 * Settings screen built from the settings XML, with each preference wired to its action. Changing
 * the theme or language resets the shared AppState view flags and paths, then recreates both the
 * main activity and this one. Export and import go through system document pickers. A click starts
 * a picker with request code 0 or 1, onActivityResult routes the result to exportSettings or
 * importSettings, and those copy the app's default preferences XML on the IO dispatcher and report
 * by toast. The cache-size dialog maps slider positions to four fixed byte sizes stored under
 * maximum_cache_size, and the summaries read that same key back.
 */
package com.zenmevik.explorer.feedback

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.MainApp
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.SettingsActivity
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.tasks.ClearCache

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Default shared preferences, assigned in onCreatePreferences, so every method that reads it
     * must run after that.
     */
    private lateinit var pref: SharedPreferences
    /**
     * These handles are nullable because findPreference returns null for a key missing from the
     * XML; each use goes through ?. so a missing entry just loses its behaviour.
     */
    private var darkModePref: SwitchPreferenceCompat? = null
    private var languagePref: ListPreference? = null
    private var autoClearCachePref: SwitchPreferenceCompat? = null
    private var maximumCachePref: Preference? = null
    private var clearCachePref: Preference? = null
    private var aboutPref: Preference? = null
    private var feedbackPref: Preference? = null
    private var exportPref: Preference? = null
    private var importPref: Preference? = null

    /**
     * Stores the new locale through LocaleHelper, then applies the same AppState reset as the
     * dark-mode listener. It then recreates the main activity, if one is registered, and this
     * activity, so both are rebuilt with the new language.
     */
    private fun applyLanguage(locale: String) {

        val ctx = requireContext()
        LocaleHelper.setLocale(ctx, locale)


        AppState.isAllImages = false
        AppState.isCameraImages = false
        AppState.isScreenshots = false
        AppState.isFavoritesView = false
        AppState.isDualPane = false
        AppState.homePath = "/home"
        AppState.currentPath = ""


        // MainActivity.instance may be null when no main screen is registered; then only this
        // activity is recreated.
        MainActivity.instance?.recreate()
        requireActivity().recreate()
    }

    /**
     * Copies the default preferences file into the folder returned by the tree picker. The file
     * name is packageName followed by _preferences.xml under shared_prefs next to filesDir, and
     * the exported copy keeps that name.
     */
    private fun exportSettings(context: Context, data: Intent?) {

        val exportPath = "${context.filesDir.parent}/shared_prefs/${context.packageName}_preferences.xml"
        val xmlFileName = File(exportPath).name

        // The scope is created here and not tied to the fragment, so the copy is not cancelled
        // when the screen closes; launch(Dispatchers.IO) overrides the scope's Default dispatcher.
        @Suppress("EXPERIMENTAL_API_USAGE")
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.IO) {
            try {
                // data?.data is the tree URI from the picker; a null intent or URI leaves document
                // null, and the chain below then ends in the FileNotFoundException.
                val document = data?.data?.let {
                    DocumentFile.fromTreeUri(
                        context,
                        it
                    )
                }
                // Deletes an earlier export of the same name first, so the new file replaces it
                // rather than being created beside it.
                document?.findFile(xmlFileName)?.delete()
                val settingsFile = document?.createFile("text/xml", xmlFileName)
                // A folder in which the file cannot be made ends in the export error toast, not in
                // the success toast over a file that was never written.
                val newSettings = settingsFile?.uri?.let {
                    context.contentResolver.openOutputStream(
                        it
                    )
                }
                    ?: throw FileNotFoundException(xmlFileName)
                // Throws FileNotFoundException when no preferences file exists yet, which also
                // ends in the error toast; onResume hides the export item in that case.
                val oldSettings = FileInputStream(exportPath)
                // Copies in 8 KB chunks; read returns -1 at end of stream, and only the count
                // actually read is written.
                val buffer = ByteArray(8192)
                var count: Int = oldSettings.read(buffer)
                while (count != -1) {
                    newSettings?.write(buffer, 0, count)
                    count = oldSettings.read(buffer)
                }
                oldSettings.close()
                newSettings?.flush()
                newSettings?.close()
                // The toast is shown back on the main thread, not from the IO worker.
                withContext(Dispatchers.Main) {
                    MessageToast(
                        context,
                        context.getString(
                            R.string.successful_export_of_settings,
                            xmlFileName
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception from creating, opening or copying is reported with its message,
                // which may be null.
                withContext(Dispatchers.Main) {
                    MessageToast(
                        context,
                        context.getString(
                            R.string.error_exporting_settings,
                            e.message
                        )
                    )
                }
            }
        }
    }

    /**
     * Overwrites the app's default preferences file with the picked document, then restarts into a
     * new MainActivity. The extras carry is_import=true and the microsd value that was stored
     * before the overwrite.
     */
    private fun importSettings(context: Context, uri: Uri?) {

        val importPath = "${context.filesDir.parent}/shared_prefs/${context.packageName}_preferences.xml"

        @Suppress("EXPERIMENTAL_API_USAGE")
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.IO) {
            try {
                // Read before the file is replaced, so this value comes from the current settings,
                // not the imported ones.
                val microsdContainerPath =
                    pref.getString("microsd", null)
                withContext(Dispatchers.Main) {
                    MessageToast(context, context.getString(R.string.import_settings_3dots))
                }
                // Creates shared_prefs only when it is missing; createNewFile below throws if its
                // parent directory does not exist.
                if (File(importPath).parentFile?.exists() != true) File(importPath).parentFile?.mkdir()
                // Waits 1.5 s after the "importing" toast before touching any file.
                delay(1500)
                // A null uri fails here with an exception, which the catch turns into the import
                // error toast.
                // It is opened before the current preferences file is deleted, so a picked file
                // that cannot be opened leaves the user's settings as they were.
                val oldSettings = uri?.let { context.contentResolver.openInputStream(it) }!!
                if (File(importPath).exists()) File(importPath).delete()
                File(importPath).createNewFile()
                // Writes straight into the preferences file on disk. The SharedPreferences object
                // already loaded in memory keeps its old values, so the process is restarted below
                // to read the new file.
                val newSettings = FileOutputStream(importPath)
                val buffer = ByteArray(8192)
                var count: Int = oldSettings.read(buffer)
                while (count != -1) {
                    newSettings.write(buffer, 0, count)
                    count = oldSettings.read(buffer)
                }
                oldSettings.close()
                newSettings.flush()
                newSettings.close()

                // On the main thread this finishes the current main screen, starts a fresh
                // MainActivity in a new task, and then exits the process.
                withContext(Dispatchers.Main) {
                    MainActivity.instance?.finish()
                    val intent = Intent(context, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("is_import", true)
                    intent.putExtra("microsd", microsdContainerPath)
                    startActivity(intent)
                    java.lang.Runtime.getRuntime().exit(0)
                }
            } catch (e: Exception) {
                // Reached for a null URI, a picked file that cannot be opened, or an I/O error
                // while copying.
                withContext(Dispatchers.Main) {
                    MessageToast(
                        context,
                        context.getString(
                            R.string.error_importing_settings,
                            e.message
                        )
                    )
                }
            }
        }
    }

    /**
     * Sets the slider and label to match the stored maximum. The four preset sizes map to
     * positions 0, 50, 75 and 100. For example, 262144000 (250 × 1024 × 1024) puts the thumb at 50
     * and shows "250 MB".
     */
    private fun initCacheSizeViews(cacheSizeSeekBar: SeekBar, cacheSizeTextView: TextView) {
        val maximumCacheSize = pref.getLong(
            "maximum_cache_size",
            104857600L
        )
        // Each preset position falls inside the selectCacheSize band for the same size, so the
        // slider and the stored value stay consistent.
        when (maximumCacheSize) {
            104857600L -> {
                cacheSizeSeekBar.progress = 0
                cacheSizeTextView.text = "100 ${getString(R.string.mb)}"
            }
            262144000L -> {
                cacheSizeSeekBar.progress = 50
                cacheSizeTextView.text = "250 ${getString(R.string.mb)}"
            }
            524288000L -> {
                cacheSizeSeekBar.progress = 75
                cacheSizeTextView.text = "500 ${getString(R.string.mb)}"
            }
            1073741824L -> {
                cacheSizeSeekBar.progress = 100
                cacheSizeTextView.text = "1 ${getString(R.string.gb)}"
            }
            else -> {
                // A size outside the presets shows its own formatted value with the thumb at the
                // end; the value is only replaced if the slider is moved.
                cacheSizeSeekBar.progress = 100
                cacheSizeTextView.text = FileActions().formatSize(
                    pref.getLong(
                        "maximum_cache_size",
                        104857600L
                    )
                )
            }
        }
    }

    /**
     * Builds the maximum-cache-size dialog from the cache_size_change layout. Apply stores
     * cacheSize and refreshes the summary, while Cancel dismisses the dialog and leaves the stored
     * value untouched.
     */
    private fun showCacheSizeDialog() {
        val alertDialog = MaterialAlertDialogBuilder(requireContext())
        val view = LayoutInflater.from(context).inflate(R.layout.cache_size_change, null)
        val cacheSeekBar = view.findViewById<SeekBar>(R.id.cache_size_seekBar)
        val cacheText = view.findViewById<TextView>(R.id.cache_size_textView)
        // Starts at the stored size and changes only when the slider reports progress.
        var cacheSize = pref.getLong("maximum_cache_size", 104857600L)
        // Runs before the listener is attached, so setting the initial progress does not call
        // selectCacheSize or overwrite cacheSize.
        initCacheSizeViews(cacheSeekBar, cacheText)
        alertDialog.setView(view)
        cacheSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is not checked, so any progress change updates both the size and the label.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                cacheSize = selectCacheSize(progress, cacheText)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        alertDialog.setTitle(getString(R.string.max_cache_size))
            .setPositiveButton(getString(R.string.apply)) { _, _ ->
                pref.edit()
                    .putLong("maximum_cache_size", cacheSize).apply()
                // The summary is read back from prefs after apply(), which updates the in-memory
                // values at once.
                maximumCachePref?.summary = getString(
                    R.string.maximum_cache_size, FileActions().formatSize(
                        pref.getLong(
                            "maximum_cache_size",
                            104857600L
                        )
                    )
                )
            }
            .setNegativeButton(getString(R.string.cancel), CancelClickListener).show()
    }

    // размер кэша по положению ползунка, с подписью в текстовом поле
    private fun selectCacheSize(progress: Int, cacheSizeTextView: TextView): Long {
        // Splits the 0–100 slider into quarters. Progress 40 falls in 26..50, sets the label to
        // "250 MB" and returns 262144000. Any progress outside 0..100 returns the 100 MB size
        // without changing the label.
        return when (progress) {
            in 0..25 -> {
                cacheSizeTextView.text = "100 ${getString(R.string.mb)}"
                104857600L
            }
            in 26..50 -> {
                cacheSizeTextView.text = "250 ${getString(R.string.mb)}"
                262144000L
            }
            in 51..75 -> {
                cacheSizeTextView.text = "500 ${getString(R.string.mb)}"
                524288000L
            }
            in 76..100 -> {
                cacheSizeTextView.text = "1 ${getString(R.string.gb)}"
                1073741824L
            }
            else -> 104857600L
        }
    }

    override fun onResume() {
        super.onResume()
        // при возврате показать Export Settings только при наличии файла настроек
        exportPref?.apply {
            // When the fragment has no context, the path becomes
            // "null/shared_prefs/null_preferences.xml", which does not exist, so the item is
            // hidden.
            val path = "${this@SettingsFragment.context?.filesDir?.parent}/shared_prefs/${this@SettingsFragment.context?.packageName}_preferences.xml"
            isVisible = File(path).exists()
        }
    }

    /**
     * Inflates the settings XML and looks up each preference by key. It then sets the initial
     * summaries, enabled state and icons, and attaches the listeners. The pickers started here
     * report back through onActivityResult.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        addPreferencesFromResource(R.xml.settings)

        // Has to be assigned before anything below reads pref, and before showCacheSizeDialog or
        // importSettings can run.
        pref = PreferenceManager.getDefaultSharedPreferences(context)

        darkModePref = findPreference("is_dark_mode")
        languagePref = findPreference("lang")

        // проверить, поддерживается ли локаль
        val languageCodes = resources.getStringArray(R.array.languages_codes)
        val savedLang = pref.getString("lang", null)
        // A saved code that is null or not in the list falls back to MainApp.currentLanguage, so
        // the list shows a valid selection.
        if (!languageCodes.contains(savedLang)) {
            languagePref?.value = MainApp.currentLanguage
        }

        // установить summary
        languagePref?.summary = languagePref?.entry

        // Тёмная тема — при смене
        darkModePref?.setOnPreferenceChangeListener { _, _ ->
            AppState.isAllImages = false
            // Same reset as applyLanguage. The listener runs before the new value is stored, and
            // returning true is what lets the switch save it.
            AppState.isCameraImages = false
            AppState.isScreenshots = false
            AppState.isFavoritesView = false
            AppState.isDualPane = false
            AppState.homePath = "/home"
            AppState.currentPath = ""

            // немедленно
            MainActivity.instance?.recreate()
            requireActivity().recreate()
            true
        }

        // Язык — при смене
        languagePref?.setOnPreferenceChangeListener { _, newValue ->
            applyLanguage(newValue as String)
            // newValue is the selected language code; returning true lets it be saved under lang.
            true
        }

        autoClearCachePref = findPreference("is_auto_clear_cache")
        maximumCachePref = findPreference("maximum_cache_size")
        clearCachePref = findPreference("clear_cache")

        // The size limit only matters while auto-clear is on, so its item starts enabled or
        // disabled to match.
        maximumCachePref?.isEnabled =
            pref.getBoolean("is_auto_clear_cache", true)
        maximumCachePref?.summary = getString(
            R.string.maximum_cache_size, FileActions().formatSize(
                pref.getLong(
                    "maximum_cache_size",
                    104857600L
                )
            )
        )
        // Shows 0 bytes until the coroutine below measures the real size.
        clearCachePref?.summary =
            getString(R.string.cache_size, "0 ${getString(R.string.byte_)}")

        // посчитать размер кэша изображений
        @Suppress("EXPERIMENTAL_API_USAGE")
        CoroutineScope(Dispatchers.Default).launch(Dispatchers.Main) {
            clearCachePref?.summary = context?.run {
                val cacheSize = FileActions()
                    .folderSize(File("${this@SettingsFragment.context?.cacheDir?.path}/image_manager_disk_cache"))
                getString(R.string.cache_size, FileActions().formatSize(cacheSize))
            }
        }

        // The size item follows the new Boolean at once, before the switch stores it.
        autoClearCachePref?.setOnPreferenceChangeListener { _, newValue ->
            maximumCachePref?.isEnabled = newValue as Boolean
            true
        }

        maximumCachePref?.setOnPreferenceClickListener {
            showCacheSizeDialog()
            true
        }

        clearCachePref?.setOnPreferenceClickListener {
            ClearCache(clearCachePref)
            true
        }

        aboutPref = findPreference("about")
        feedbackPref = findPreference("feedback")

        aboutPref?.setOnPreferenceClickListener {
            (activity as SettingsActivity).toolbar.title = requireContext().getString(R.string.about)
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.container, AboutFragment()).commit()
            true
        }

        feedbackPref?.setOnPreferenceClickListener {
            (activity as SettingsActivity).toolbar.title = requireContext().getString(R.string.feedback)
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.container, FeedbackFragment()).commit()
            true
        }

        exportPref = findPreference("export_settings")
        importPref = findPreference("import_settings")

        // Icons are chosen once from the stored theme; a theme change recreates the activity,
        // which runs this again.
        val isDark = pref.getBoolean("is_dark_mode", false)
        if (isDark) {
            exportPref?.icon = context?.getDrawable(R.drawable.ic_export_settings_dark_24dp)
            importPref?.icon = context?.getDrawable(R.drawable.ic_import_settings_dark_24dp)
        } else {
            exportPref?.icon = context?.getDrawable(R.drawable.ic_export_settings_24dp)
            importPref?.icon = context?.getDrawable(R.drawable.ic_import_settings_24dp)
        }

        exportPref?.setOnPreferenceClickListener {
            try {
                // Request code 0 marks the folder picker, so onActivityResult routes its result to
                // exportSettings.
                startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                    0
                )
            } catch (e: ActivityNotFoundException) {
                // Without an app that handles the picker, the export error toast is shown instead
                // of a crash.
                MessageToast(
                    requireContext(),
                    getString(R.string.error_exporting_settings, e.message)
                )
            }
            true
        }

        importPref?.setOnPreferenceClickListener {
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "text/xml"
                // Limits the picker to XML documents; request code 1 routes the chosen file to
                // importSettings.
                startActivityForResult(intent, 1)
            } catch (e: ActivityNotFoundException) {
                MessageToast(
                    requireContext(),
                    getString(R.string.error_importing_settings, e.message)
                )
            }
            true
        }
    }

    /**
     * Dispatches picker results by request code, 0 for export and 1 for import; a cancelled picker
     * does not return RESULT_OK and is ignored.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) exportSettings(requireContext(), data)
        } else if (requestCode == 1) {
            // Only the document URI is passed on; a null URI ends in the import error toast inside
            // importSettings.
            if (resultCode == Activity.RESULT_OK) importSettings(requireContext(), data?.data)
        }
    }
}

/*
 * Opens a text file named by a path extra or a data URI, shows it in an editable field and offers
 * save, share, favourites and font settings. onCreate sets the theme, builds the toolbar menu,
 * loads the file through loadFileContent and records originalText. A text watcher compares every
 * edit with originalText to mark the title with an asterisk, and both back paths prompt before
 * dropping differences. The font and size dialogs preview on the EditText and write shared
 * preferences only on Apply. Menu handlers read the current intent when clicked, and onNewIntent
 * replaces it.
 */
package com.zenmevik.explorer.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.MainApp
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.ShareHelper
import com.zenmevik.explorer.favorites.Favorite
import com.zenmevik.explorer.favorites.FavoritesDbHelper
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.views.CenteredToolbar

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The file path comes from the "text" extra first and from the data URI second, and the menu
 * actions make the same choice again when clicked.
 */
class TextEditorActivity : AppCompatActivity()
{
    private lateinit var preferences: SharedPreferences
    private lateinit var toolbar: CenteredToolbar
    private lateinit var editText: EditText
    /**
     * The toolbar's own menu, captured once in onCreate, so updateMenuIcons and setupMenuListeners
     * can look items up in it directly.
     */
    private lateinit var menu: Menu
    private lateinit var editorView: RelativeLayout
    /**
     * Text as last loaded or saved. An edit counts as unsaved exactly when the field differs from
     * it, which drives the title asterisk and the discard prompts.
     */
    private var originalText = ""
    /**
     * Stays -1 until onCreate picks the dark or white theme. updateMenuIcons matches on it, so
     * while it is -1 no icon is changed.
     */
    private var themeStyle = -1

    /**
     * Name of the loaded file, set by loadFileContent and shown as the toolbar title, with a
     * leading asterisk while edits are unsaved.
     */
    var fileName = ""
        private set

    /**
     * A data URI opens only when the intent's MIME type equals one of these strings exactly. In
     * onCreate, a null or unlisted type falls through to the unknown-error dialog.
     */
    private val mimeTypes = arrayOf("text/plain", "text/html", "text/xml", "text/kt",
    "text/x-c++src", "text/cs", "text/x-java", "text/js", "text/ini", "text/json", "text/swift")

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The theme has to be set before super.onCreate and setContentView, so preferences are
        // read first.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

            if(preferences.getBoolean("is_dark_mode", false))
            {
                setTheme(R.style.DarkTheme)
                themeStyle = R.style.DarkTheme
            }

            else
            {
                setTheme(R.style.WhiteTheme)
                themeStyle = R.style.WhiteTheme
            }

            super.onCreate(savedInstanceState)
            // The stored "lang" preference wins, and MainApp.currentLanguage is used only when
            // that preference is absent.
            LocaleHelper.setLocale(this, preferences.getString("lang", null) 
            ?: MainApp.currentLanguage)

            setContentView(R.layout.editor_txt)

            toolbar = findViewById(R.id.toolbar)
            // The back arrow follows the same dark-mode flag: it is white in dark mode and black
            // otherwise.
            toolbar.setNavigationIcon(getDrawable(if(preferences.getBoolean("is_dark_mode", false)) 
            R.drawable.ic_arrow_back_white_24dp else R.drawable.ic_arrow_back_black_24dp))

            // The toolbar arrow runs the same unsaved-changes check as the system back button.
            toolbar.setNavigationOnClickListener(object : View.OnClickListener
            {
            override fun onClick(v: View?)
            {
                onBackPressed()
            }
            })

            // The menu must exist before updateMenuIcons and setupMenuListeners run, because both
            // look items up by id in it.
            toolbar.inflateMenu(R.menu.editor_txt_menu)
            menu = toolbar.getMenu()

            updateMenuIcons()

            setupMenuListeners()

            editText = findViewById(R.id.editText)
            editorView = findViewById(R.id.editor_view)
            // Published for getActivity and cleared again in onDestroy.
            currentInstance = this

            if(this.preferences.getBoolean("is_dark_mode", false))
                // Dark mode also paints the editor area dark. The white theme keeps the layout's
                // own background.
                editorView.setBackgroundColor(ContextCompat.getColor(this, R.color.dark))


            val intent: Intent = getIntent()
            val uri: Uri? = intent.getData()
            preferences = PreferenceManager.getDefaultSharedPreferences(this)

            // A non-empty "text" extra is taken as a file path and wins over any data URI. For a
            // missing file, File.length() returns 0, so the file passes the size check and
            // loadFileContent then shows the not-found dialog.
            if(intent.getStringExtra("text") != null && intent.getStringExtra("text")!!.isNotEmpty())
            {
                // Files above 1000124 bytes are not loaded. The dialog's OK button closes the
                // editor.
                if(File(intent.getStringExtra("text")!!).length() <= 1000124)
                {
                    editText.setText(loadFileContent(intent.getStringExtra("text")!!))
                    // The baseline is taken after setText and before the watcher is attached
                    // below, so loading does not mark the title as modified.
                    originalText = editText.getText().toString()
                    // Stored size and typeface are applied only when text was loaded; the error
                    // paths keep the layout defaults.
                    applyFontSize()
                    applyFontFamily()
                }

                else
                {
                    MaterialAlertDialogBuilder(this@TextEditorActivity).setMessage(getString(R.string.text_editor_error))
                    .setPositiveButton(getString(android.R.string.ok), object : DialogInterface.OnClickListener
                    {
                        override fun onClick(dialog: DialogInterface, which: Int)
                        {
                            dialog.dismiss()
                            finish()
                        }
                    }).show()
                }
            }

            else if(uri != null && uri.path != null && mimeTypes.contains(intent.getType()))
            {
                // Second source: the data URI's path, used only for the listed MIME types, with
                // the same size limit and the same load steps as the extra.
                if(File(uri.path!!).length() <= 1000124)
                {
                    editText.setText(loadFileContent(uri.path!!))
                    originalText = editText.getText().toString()
                    applyFontSize()
                    applyFontFamily()
                }

                else
                {
                    MaterialAlertDialogBuilder(this@TextEditorActivity).setMessage(getString(R.string.text_editor_error))
                    .setPositiveButton(getString(android.R.string.ok), object : DialogInterface.OnClickListener
                    {
                        override fun onClick(dialog: DialogInterface, which: Int)
                        {
                            dialog.dismiss()
                            finish()
                        }
                    }).show()
                }
            }

            else
            {
                // Neither source is usable, so the editor has nothing to show and OK closes it.
                MaterialAlertDialogBuilder(this@TextEditorActivity).setMessage(R.string.unknown_error)
                .setPositiveButton(getString(android.R.string.ok), object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface, which: Int)
                    {
                        finish()
                    }
                }).show()
            }

            // Links are added only to loaded text. Linkify.addLinks turns web URLs and e-mail
            // addresses in the Editable into clickable spans.
            if(!editText.getText().isNullOrEmpty())
                Linkify.addLinks(editText.getText(), Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)

            // Attached after the initial load, so the setText calls above do not trigger it.
            editText.addTextChangedListener(object : TextWatcher
            {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // The whole text is compared on every change. For example, typing a letter gives
                // "*notes.txt", and deleting it again restores "notes.txt".
                toolbar.setTitle(if(s?.toString() != originalText) "*$fileName" else fileName)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
                // Unused
            }

            override fun afterTextChanged(s: Editable?)
            {
                // Links are rescanned after each edit, so newly typed URLs and addresses become
                // spans too.
                Linkify.addLinks(s!!, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            }
            })
        }

        override fun onDestroy() 
        {
            // Drops the static reference so getActivity stops returning a destroyed editor.
            currentInstance = null
            super.onDestroy()
        }

        override fun onBackPressed()
        {
            // Unchanged text leaves straight away. Otherwise Yes finishes without saving, and No
            // only closes the prompt and keeps the edits.
            if(editText.getText().toString() == originalText)
            {
                finish()
                super.onBackPressed()
            }

            else
            {
                MaterialAlertDialogBuilder(this@TextEditorActivity)
                .setMessage(getString(R.string.cancel_changes))
                .setPositiveButton(getString(R.string.yes), object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface, which: Int)
                    {
                        finish()
                    }
                })
                .setNegativeButton(getString(R.string.no), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int)
                    {
                        dialog.dismiss()
                    }
                })
                .show()
            }
        }

        override fun onSupportNavigateUp(): Boolean
        {
            // Same check as onBackPressed. It returns true when the editor finishes and false
            // while the discard prompt is showing.
            if(editText.getText().toString() == originalText)
            {
                finish()
                return true
            }

            else
            {
                MaterialAlertDialogBuilder(this@TextEditorActivity)
                .setMessage(getString(R.string.cancel_changes))
                .setPositiveButton(getString(R.string.yes), object : DialogInterface.OnClickListener
                {
                    override fun onClick(dialog: DialogInterface, which: Int)
                    {
                        finish()
                    }
                })
                .setNegativeButton(getString(R.string.no), NoDismissListener)
                .show()

                return false
            }
        }

        /**
         * Returns the whole file as a String and, as side effects, sets fileName and the toolbar
         * title. On any failure it returns an empty string and arranges for the activity to close.
         */
        private fun loadFileContent(path: String): String
        {
            if(File(path).exists())
            {
                // Title and name are set before reading, so they show the file even if the read
                // then fails.
                toolbar.setTitle(File(path).getName())
                fileName = File(path).getName()
                // A file that cannot be read closes the editor with an error toast, so nothing can be
                // saved over it.
                try
                {
                    val fileInputStream = FileInputStream(File(path))
                    // use closes the stream after readText, also when reading throws. The reader
                    // decodes with the platform default charset.
                    val content = fileInputStream.use { BufferedReader(InputStreamReader(it)).readText() }

                    return content
                }

                catch(e: IOException)
                {
                    MessageToast(this, getString(R.string.unknown_error))
                    finish()

                    return ""
                }
            }

            else
            {
                // Missing file: OK and cancelling the dialog both close the editor. Meanwhile the
                // returned empty string becomes the displayed text and originalText.
                MaterialAlertDialogBuilder(this).setMessage(getString(R.string.file_not_found))
                    .setPositiveButton(this.getString(android.R.string.ok), object : DialogInterface.OnClickListener
                    {
                        override fun onClick(dialog: DialogInterface, which: Int)
                        {
                            dialog.dismiss()
                            finish()
                        }
                    })
                    .setOnCancelListener(object : DialogInterface.OnCancelListener
                    {
                        override fun onCancel(dialog: DialogInterface)
                        {
                            finish()
                        }
                    })
                .show()

                return ""
            }
        }

        /**
         * Reuses this activity for a new file. Only the data URI is handled here; the "text" extra
         * is not read. The new intent is kept, so save, share and favourites act on the new file.
         */
        override fun onNewIntent(intent: Intent)
        {
            super.onNewIntent(intent)
            setIntent(intent)
            val uri: Uri? = intent?.getData()

            // Other MIME types, or URIs without a path, are ignored, and the current text stays
            // open.
            if(uri != null && uri.path != null && mimeTypes.contains(intent?.getType()))
            {
                // Above the size limit, the previous text stays on screen until OK closes the
                // editor.
                if(File(uri.path!!).length() <= 1000124)
                {
                    editText.setText(loadFileContent(uri.path!!))
                    originalText = editText.getText().toString()
                    applyFontSize()
                    applyFontFamily()
                }

                else
                {
                    MaterialAlertDialogBuilder(this@TextEditorActivity).setMessage(getString(R.string.text_editor_error))
                    .setPositiveButton(getString(android.R.string.ok), object : DialogInterface.OnClickListener
                    {
                        override fun onClick(dialog: DialogInterface, which: Int)
                        {
                            dialog.dismiss()
                            finish()
                        }
                    }).show()
                }
            }
        }

        /**
         * Maps the stored "font_size" (default 14) onto sp sizes 10 to 24. Any other stored value
         * leaves the EditText's current size: 30 changes nothing, while 16 gives 16sp.
         */
        private fun applyFontSize()
        {
            // The Int is converted to Float so it can match the float constants below.
            when(preferences.getInt("font_size", 14).toFloat())
            {
            10.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            11.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            12.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            13.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            14.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            15.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            16.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            17.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            18.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            19.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            20.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            21.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            22.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            23.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23f)
            24.0.toFloat() -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            }
        }

        /**
         * Font index 0 to 6 selects a built-in typeface or a bundled font resource. showFontDialog
         * writes the same indexes, so both mappings must change together. Other values leave the
         * typeface as it is.
         */
        private fun applyFontFamily()
        {
            when(preferences.getInt("font", 0))
            {
            0 -> editText.setTypeface(android.graphics.Typeface.DEFAULT)
            1 -> editText.setTypeface(android.graphics.Typeface.SERIF)
            2 -> editText.setTypeface(android.graphics.Typeface.SANS_SERIF)
            3 -> editText.setTypeface(android.graphics.Typeface.MONOSPACE)
            4 -> editText.setTypeface(ResourcesCompat.getFont(this, R.font.google_sans))
            5 -> editText.setTypeface(ResourcesCompat.getFont(this, R.font.san_francisco))
            6 -> editText.setTypeface(ResourcesCompat.getFont(this, R.font.times_new_roman))
            }
        }

        /**
         * Lets the user preview typefaces. Each radio button sets the EditText typeface at once
         * and records its index in font. Apply saves that index, and Cancel or dismissing the
         * dialog reapplies the stored one.
         */
        private fun showFontDialog()
        {
            val dialog = MaterialAlertDialogBuilder(this@TextEditorActivity)
            val view: View = layoutInflater.inflate(R.layout.fonts, null)

            dialog.setView(view)

            val default: RadioButton = view.findViewById(R.id.default_font)!!
            val serif: RadioButton = view.findViewById(R.id.serif)!!
            val sansSerif: RadioButton = view.findViewById(R.id.sans_serif)!!
            val monospace: RadioButton = view.findViewById(R.id.monospace)!!
            val googleSans: RadioButton = view.findViewById(R.id.google_sans)!!
            val sanFrancisco: RadioButton = view.findViewById(R.id.san_francisco)!!
            val timesNewRoman: RadioButton = view.findViewById(R.id.times_new_roman)!!
            // Holds the previewed choice. It starts at the stored value, so Apply without touching
            // anything saves that value unchanged.
            var font: Int = preferences.getInt("font", 0)

            // The initial check happens before the listeners below are attached, so opening the
            // dialog does not fire a preview.
            when(preferences.getInt("font", 0))
            {
            0 -> {default.setChecked(true)}
            1 -> {serif.setChecked(true)}
            2 -> {sansSerif.setChecked(true)}
            3 -> {monospace.setChecked(true)}
            4 -> {googleSans.setChecked(true)}
            5 -> {sanFrancisco.setChecked(true)}
            6 -> {timesNewRoman.setChecked(true)}
            }

            dialog.setPositiveButton(getString(R.string.apply), object : DialogInterface.OnClickListener
            {
            override fun onClick(dialogInterface: DialogInterface, which: Int)
            {
                // Only the preference is written, because the typeface is already on screen from
                // the preview.
                preferences.edit()?.putInt("font", font)?.apply()
                dialogInterface.dismiss()
            }
            })

            dialog.setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener
            {
            override fun onClick(dialogInterface: DialogInterface, which: Int)
            {
                // Undoes the preview by reapplying the stored index, using the same mapping as
                // applyFontFamily.
                when(preferences.getInt("font", 0))
                {
                0 -> editText?.setTypeface(android.graphics.Typeface.DEFAULT)
                1 -> editText?.setTypeface(android.graphics.Typeface.SERIF)
                2 -> editText?.setTypeface(android.graphics.Typeface.SANS_SERIF)
                3 -> editText?.setTypeface(android.graphics.Typeface.MONOSPACE)
                4 -> editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity, R.font.google_sans))
                5 -> editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity, R.font.san_francisco))
                6 -> editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity, R.font.times_new_roman))
                }

                dialogInterface.dismiss()
            }
            })

            // Pressing back or tapping outside also undoes the preview, the same way Cancel does.
            dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface)
            {
                when(preferences.getInt("font", 0))
                {
                0 -> editText?.setTypeface(android.graphics.Typeface.DEFAULT)
                1 -> editText?.setTypeface(android.graphics.Typeface.SERIF)
                2 -> editText?.setTypeface(android.graphics.Typeface.SANS_SERIF)
                3 -> editText?.setTypeface(android.graphics.Typeface.MONOSPACE)
                4 -> editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity, R.font.google_sans))
                5 -> editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity, R.font.san_francisco))
                6 -> editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity, R.font.times_new_roman))
                }
            }
            })

            // Each listener sets its index and typeface, then unchecks the other six so exactly
            // one button stays checked. Unchecking fires the other listeners only with isChecked
            // false, which they ignore.
            default.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 0
                    editText?.setTypeface(android.graphics.Typeface.DEFAULT)

                    serif.setChecked(false)
                    sansSerif.setChecked(false)
                    monospace.setChecked(false)
                    googleSans.setChecked(false)
                    sanFrancisco.setChecked(false)
                    timesNewRoman.setChecked(false)
                }
            }
            })

            serif.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 1
                    editText?.setTypeface(android.graphics.Typeface.SERIF)

                    default.setChecked(false)
                    sansSerif.setChecked(false)
                    monospace.setChecked(false)
                    googleSans.setChecked(false)
                    sanFrancisco.setChecked(false)
                    timesNewRoman.setChecked(false)
                }
            }
            })

            sansSerif.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 2
                    editText?.setTypeface(android.graphics.Typeface.SANS_SERIF)

                    default.setChecked(false)
                    serif.setChecked(false)
                    monospace.setChecked(false)
                    googleSans.setChecked(false)
                    sanFrancisco.setChecked(false)
                    timesNewRoman.setChecked(false)
                }
            }
            })

            monospace.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 3
                    editText?.setTypeface(android.graphics.Typeface.MONOSPACE)

                    default.setChecked(false)
                    serif.setChecked(false)
                    sansSerif.setChecked(false)
                    googleSans.setChecked(false)
                    sanFrancisco.setChecked(false)
                    timesNewRoman.setChecked(false)
                }
            }
            })

            googleSans.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 4
                    editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity,
                    R.font.google_sans))

                    default.setChecked(false)
                    serif.setChecked(false)
                    sansSerif.setChecked(false)
                    monospace.setChecked(false)
                    googleSans.setChecked(true)
                    sanFrancisco.setChecked(false)
                    timesNewRoman.setChecked(false)
                }
            }
            })

            sanFrancisco.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 5
                    editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity,
                    R.font.san_francisco))

                    default.setChecked(false)
                    serif.setChecked(false)
                    sansSerif.setChecked(false)
                    monospace.setChecked(false)
                    googleSans.setChecked(false)
                    sanFrancisco.setChecked(true)
                    timesNewRoman.setChecked(false)
                }
            }
            })

            timesNewRoman.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
            {
                if(isChecked)
                {
                    font = 6
                    editText.setTypeface(ResourcesCompat.getFont(this@TextEditorActivity,
                    R.font.times_new_roman))

                    default.setChecked(false)
                    serif.setChecked(false)
                    sansSerif.setChecked(false)
                    monospace.setChecked(false)
                    googleSans.setChecked(false)
                    sanFrancisco.setChecked(false)
                    timesNewRoman.setChecked(true)
                }
            }
            })
            // The dialog is built anew on each call, so each menu click gets a fresh view with
            // listeners bound to new local state.
            dialog.show()
        }

        /**
         * Previews sizes through a seek bar: moving it resizes the EditText and updates the label.
         * Apply stores the shown size, and Cancel or dismissing restores the stored size through
         * applyFontSize.
         */
        private fun showFontSizeDialog()
        {
            val dialog = MaterialAlertDialogBuilder(this@TextEditorActivity)
            .setPositiveButton(getString(R.string.apply), object : DialogInterface.OnClickListener
            {
            override fun onClick(dialogInterface: DialogInterface?, which: Int)
            {
                // Reads the size back from the EditText and converts pixels to sp. For example,
                // 16sp at scaledDensity 3.0 is 48px, and 48 / 3.0 stores 16.
                preferences.edit().putInt("font_size", (editText.getTextSize()/resources.displayMetrics.scaledDensity).toInt()).apply()
                dialogInterface?.dismiss()
            }
            })

            .setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener
            {
            override fun onClick(dialogInterface: DialogInterface?, which: Int)
            {
                // Reverting works because the preference is not touched during the preview.
                applyFontSize()
                dialogInterface?.dismiss()
            }
            })

            .setOnCancelListener(object : DialogInterface.OnCancelListener
            {
            override fun onCancel(dialogInterface: DialogInterface?)
            {
                applyFontSize()
            }
            })

            val view: View = layoutInflater.inflate(R.layout.fontsize, null)
            dialog.setView(view)
            val seekBar: SeekBar = view.findViewById(R.id.seekBar)!!
            val fontSize: TextView = view.findViewById(R.id.textView_fontSize)!!
            // The label starts at the stored size. setSeekBarProgress then positions the thumb
            // from that text before the change listener is attached, so no preview fires.
            fontSize.setText(preferences.getInt("font_size", 14).toString())

            setSeekBarProgress(fontSize.getText().toString(), seekBar)

            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener
            {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
                {
                    // Progress 0 to 100 is split into fifteen bands, one per sp size from 10 to
                    // 24. For example, 45 falls in 43..49 and gives 16sp.
                    when (progress)
                    {
                    in 0..6 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                    in 7..14 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    in 15..21 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    in 22..28 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    in 29..35 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    in 36..42 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    in 43..49 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    in 50..57 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    in 58..64 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    in 65..70 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                    in 71..76 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    in 77..81 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
                    in 82..88 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    in 89..99 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23f)
                    100 -> editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                    }

                    // The label shows the size actually applied, converted from pixels back to sp
                    // the same way Apply does.
                    fontSize.setText((editText?.getTextSize()!!/resources.displayMetrics.scaledDensity).toInt().toString())
                }

                // Only progress changes matter; the touch callbacks exist to satisfy the
                // interface.
                override fun onStartTrackingTouch(seekBar: SeekBar)
                {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar)
                {
                }
            })
            dialog.show()
        }

        /**
         * Inverse of the progress bands: each size maps to a progress inside its own band. For
         * example, "14" maps to 30, which lies in 29..35 and maps back to 14sp. A size outside 10
         * to 24 leaves the progress untouched.
         */
        private fun setSeekBarProgress(fontSize: String, seekBar: SeekBar)
        {
            when(fontSize)
            {
            "10" -> seekBar.setProgress(0)
            "11" -> seekBar.setProgress(7)
            "12" -> seekBar.setProgress(15)
            "13" -> seekBar.setProgress(22)
            "14" -> seekBar.setProgress(30)
            "15" -> seekBar.setProgress(36)
            "16" -> seekBar.setProgress(43)
            "17" -> seekBar.setProgress(50)
            "18" -> seekBar.setProgress(58)
            "19" -> seekBar.setProgress(65)
            "20" -> seekBar.setProgress(71)
            "21" -> seekBar.setProgress(77)
            "22" -> seekBar.setProgress(82)
            "23" -> seekBar.setProgress(90)
            "24" -> seekBar.setProgress(100)
            }
        }

        /**
         * Adds the file unless a stored favourite already has the same path. The lookup and insert
         * run on the IO dispatcher, and the success toast is posted back on the main thread.
         */
        private fun addToFavorites(path: String)
        {
            val dbHelper = FavoritesDbHelper(this@TextEditorActivity)

            MessageToast(this@TextEditorActivity, getString(R.string.adding_to_favorites))
                CoroutineScope(Dispatchers.IO)
                .launch {
                    var isAlreadyFavorite: Boolean = false

                    // Linear scan over all stored favourites, comparing paths exactly and stopping
                    // at the first match.
                    for(index: Int in 0..(FavoritesDbHelper(this@TextEditorActivity)).getFavorites().lastIndex)
                    {
                        if((FavoritesDbHelper(this@TextEditorActivity)).getFavorites().get(index).path == path)
                        {
                            isAlreadyFavorite = true
                            break
                        }
                    }

                    // The favourite is named after the file's last path segment.
                    if(!isAlreadyFavorite)dbHelper.addFavorite(Favorite(File(path).getName(), path))
                    // Shown whether or not a new row was inserted.
                    withContext(Dispatchers.Main) {MessageToast(this@TextEditorActivity, getString(R.string.files_fav_add_success)) }
                }
        }

        /**
         * Save and favourites are hidden while AppState.isDualPane is set. The save and share
         * icons get white variants in the dark theme and black ones in the white theme.
         */
        private fun updateMenuIcons()
        {
            menu.findItem(R.id.save).setVisible(!AppState.isDualPane)
            menu.findItem(R.id.addToFavorites).setVisible(!AppState.isDualPane)

            when(themeStyle)
            {
            R.style.DarkTheme ->
            {
                menu.findItem(R.id.save).setIcon(getDrawable(R.drawable.ic_save_white_24dp))
                menu.findItem(R.id.fileTextShare).setIcon(getDrawable(R.drawable.ic_share_white_24dp))
            }
            R.style.WhiteTheme ->
            {
                menu.findItem(R.id.save).setIcon(getDrawable(R.drawable.ic_save_black_24dp))
                menu.findItem(R.id.fileTextShare).setIcon(getDrawable(R.drawable.ic_share_black_24dp))
            }
            }
        }

        /**
         * Handlers read getIntent() when clicked rather than at setup, so they follow an intent
         * replaced by onNewIntent.
         */
        private fun setupMenuListeners()
        {
            menu.findItem(R.id.save).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener
            {
            override fun onMenuItemClick(item: MenuItem): Boolean
            {
                try
                {
                    // The save target follows the same order as loading: a non-empty "text" extra,
                    // or else the data URI's path. writeText replaces the file's contents.
                    if(intent.getStringExtra("text") != null && intent.getStringExtra("text")!!.isNotEmpty())
                        File(intent.getStringExtra("text")!!).writeText(editText.getText().toString())
                    else File(intent.getData()?.path!!).writeText(editText.getText().toString())

                    // New baseline: the text now matches originalText, so the title loses its
                    // asterisk and the back paths leave without prompting.
                    originalText = editText.getText().toString()
                    toolbar.setTitle(fileName)

                    MessageToast(this@TextEditorActivity, getString(R.string.save_successful))
                }

                catch(e: IOException)
                {
                    MessageToast(this@TextEditorActivity, getString(R.string.save_error))
                }

                return true
            }
            })

            menu.findItem(R.id.fileTextShare).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener
            {
            override fun onMenuItemClick(item: MenuItem): Boolean
            {
                // Here any non-null "text" extra is used, even an empty one. Otherwise the data
                // URI's path is passed to ShareHelper.
                if(intent.getStringExtra("text") != null)
                {
                    ShareHelper(this@TextEditorActivity).shareText(intent.getStringExtra("text")!!)
                }

                else
                {
                    ShareHelper(this@TextEditorActivity).shareText(intent?.getData()?.path!!)
                }

                return true
            }
            })

            menu.findItem(R.id.addToFavorites).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener
            {
            override fun onMenuItemClick(item: MenuItem): Boolean
            {
                // Same source choice as share: a non-null extra, or else the data URI's path.
                if(intent.getStringExtra("text") != null)
                {
                    addToFavorites(intent.getStringExtra("text")!!)
                }

                else addToFavorites(intent?.getData()?.path!!)

                return true
            }
            })

            menu.findItem(R.id.fontSize).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener
            {
            override fun onMenuItemClick(item: MenuItem): Boolean
            {
                showFontSizeDialog()
                return true
            }
            })

            menu.findItem(R.id.font).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener
            {
            override fun onMenuItemClick(item: MenuItem): Boolean
            {
                showFontDialog()
                return true
            }
            })
        }
        
        /**
         * Process-wide handle to the editor: it holds the last created instance until an onDestroy
         * sets it to null.
         */
        companion object
        {
        var currentInstance: TextEditorActivity? = null

        // Returns currentInstance as it stands, so callers must handle null.
        fun getActivity(): TextEditorActivity? = currentInstance
        }
}

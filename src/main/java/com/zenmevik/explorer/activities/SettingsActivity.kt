/*
 * Hosts the settings screen. It reads the default shared preferences to pick a dark or light theme
 * and a locale before inflating the layout, then shows SettingsFragment in the container. Toolbar
 * navigation and the system back button both go through onBackPressed.
 */
package com.zenmevik.explorer.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.zenmevik.explorer.MainApp
import com.zenmevik.explorer.R
import com.zenmevik.explorer.feedback.SettingsFragment
import com.zenmevik.explorer.utils.LocaleHelper
import com.zenmevik.explorer.views.CenteredToolbar

class SettingsActivity : AppCompatActivity()
{
    lateinit var preferences: SharedPreferences
    lateinit var toolbar: CenteredToolbar
    lateinit var settingsView: LinearLayout

    /**
     * Exposed to Java as getSettingsThemeResId; stays -1 until onCreate picks a style.
     */
    @get:JvmName("getSettingsThemeResId")
    var themeResId = -1
        private set

    override fun onBackPressed() {
        // The toolbar title marks the current screen: on about or feedback, back restores
        // SettingsFragment instead of finishing.
        if (toolbar.title != getString(R.string.about)
            && toolbar.title != getString(R.string.feedback)
        )
            super.onBackPressed()

        else {
            toolbar.title = getString(R.string.settings)

            supportFragmentManager.beginTransaction()
                .replace(R.id.container, SettingsFragment())
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // setTheme must run before super.onCreate and setContentView to apply; the light style is
        // only recorded, not set.
        themeResId = if (preferences.getBoolean("is_dark_mode", false)) {
            setTheme(R.style.DarkTheme)
            R.style.DarkTheme
        }
        else
            R.style.WhiteTheme

        super.onCreate(savedInstanceState)

        // Uses MainApp.currentLanguage when no "lang" preference is stored.
        LocaleHelper.setLocale(this, preferences.getString("lang", null)
            ?: MainApp.currentLanguage)

        setContentView(R.layout.settings_activity)

        toolbar = findViewById(R.id.toolbar)

        toolbar.setTitle(R.string.settings)

        toolbar.navigationIcon = if (preferences.getBoolean("is_dark_mode", false))
            getDrawable(R.drawable.ic_arrow_back_white_24dp)
        else
            getDrawable(R.drawable.ic_arrow_back_black_24dp)

        toolbar.setNavigationOnClickListener {

            onBackPressed()
        }

        settingsView = findViewById(R.id.settings_view)

        // Dark mode also needs the container background recoloured by hand.
        if (preferences.getBoolean("is_dark_mode", false))
            settingsView.setBackgroundColor(ContextCompat.getColor(this,
                R.color.dark))

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, SettingsFragment())
            .commit()
    }

    override fun recreate() {
        super.recreate()
    }
}

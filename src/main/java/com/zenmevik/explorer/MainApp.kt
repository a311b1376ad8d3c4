/*
 * Sets currentLanguage, which other code can read but only this class can write. On start, and on
 * any configuration change whose language differs, it uses the system language if listed in
 * languages_codes and otherwise "en". It writes the "lang" preference only if the stored value is
 * missing or unsupported.
 */
package com.zenmevik.explorer

import android.app.Application
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import com.zenmevik.explorer.utils.LocaleHelper

class MainApp : Application() {

    companion object {
        var currentLanguage = "en"
            private set
    }

    override fun onCreate() {
        super.onCreate()
        updateLanguage()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if(LocaleHelper.getLanguage(newConfig) != currentLanguage) updateLanguage()
    }

    private fun updateLanguage() {
        // The reset runs first so that an unsupported system language such as "xx" ends at "en",
        // not at the earlier choice.
        currentLanguage = "en"

        val configuration =  resources.configuration
        val systemLanguage = LocaleHelper.getLanguage(configuration)
        val languagesCodes = resources.getStringArray(R.array.languages_codes)
        if(systemLanguage in languagesCodes) currentLanguage = systemLanguage

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val langPref = sp.getString("lang", null)

        // A missing key gives null, which is never in the array, so the first run always writes
        // it; apply saves asynchronously.
        if(langPref !in resources.getStringArray(R.array.languages_codes)) sp.edit()
            .putString("lang", currentLanguage).apply()
    }
}

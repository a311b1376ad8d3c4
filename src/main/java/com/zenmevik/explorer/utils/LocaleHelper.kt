/*
 * getLanguage reads the primary locale of a Configuration. setLocale changes both the JVM default
 * locale and the context's resources, so later resource lookups use the given language.
 */
package com.zenmevik.explorer.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Reads the language of a configuration and applies a language code to a context's resources.
 */
object LocaleHelper {
    /**
     * From API 24 a configuration holds a locale list whose first entry is the primary one; older
     * versions have only the single deprecated locale field.
     */
    @Suppress("DEPRECATION")
    fun getLanguage(configuration: Configuration): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0].language
        else configuration.locale.language

    @Suppress("DEPRECATION")
    fun setLocale(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        // Copies the current configuration so that only the locale differs when it is written
        // back.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // The deprecated updateConfiguration, hence the suppression, changes this context's
        // resources in place.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}

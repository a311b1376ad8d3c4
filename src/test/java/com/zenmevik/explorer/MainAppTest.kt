/*
 * Checks how MainApp picks its language at start-up. A system language the app lists becomes
 * currentLanguage and is stored under lang. Any other falls back to English, and a stored listed
 * choice survives another onCreate.
 */
package com.zenmevik.explorer

import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainAppTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApp
    private val lang get() = PreferenceManager.getDefaultSharedPreferences(app).getString("lang", null)

    @Test @Config(qualifiers = "ru")
    fun listedSystemLanguageIsTaken() {
        assertEquals("ru", MainApp.currentLanguage)
        assertEquals("ru", lang)
    }

    @Test @Config(qualifiers = "de")
    fun unlistedSystemLanguageFallsBackToEnglish() {
        assertEquals("en", MainApp.currentLanguage)
        assertEquals("en", lang)
    }

    @Test @Config(qualifiers = "en")
    fun storedListedLanguageStays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lang", "ru").commit()
        // Running onCreate again with ru stored under an English system shows that the stored
        // choice wins.
        app.onCreate()
        assertEquals("ru", lang)
    }
}

/*
 * Launch splash that routes on the stored is_dark_mode flag: if it is true, it hands off to
 * SplashActivityDark, otherwise it opens MainActivity directly, and in both cases it finishes
 * itself.
 */
package com.zenmevik.explorer.activities.splash

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.zenmevik.explorer.activities.main.MainActivity

class SplashActivityWhite : AppCompatActivity() {

    lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        pref = PreferenceManager.getDefaultSharedPreferences(this)
        super.onCreate(savedInstanceState)
        // A missing key reads as false, so a fresh install goes straight to MainActivity;
        // overridePendingTransition(0, 0) suppresses the exit animation for the hand-off.
        if(pref.getBoolean("is_dark_mode", false)) {
            finish()
            overridePendingTransition(0, 0)
            startActivity(Intent(this, SplashActivityDark::class.java))
        }else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}

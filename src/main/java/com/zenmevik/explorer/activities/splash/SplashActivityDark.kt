/*
 * Splash screen that opens MainActivity and finishes at once, so it leaves the back stack and
 * pressing Back in MainActivity does not return here.
 */
package com.zenmevik.explorer.activities.splash

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.zenmevik.explorer.activities.main.MainActivity

class SplashActivityDark : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        PreferenceManager.getDefaultSharedPreferences(this)
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}

/*
 * Builds the About view in code, not from a layout: one centred TextView with two lines, the app
 * name and a version line formatted from the installed package's versionName.
 */
package com.zenmevik.explorer.feedback

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenmevik.explorer.R

/**
 * The About screen inside SettingsActivity: the app name and its version.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Reads this app's own package info with no flags, so only the basic fields, versionName
        // among them, are filled.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 18f
            text = "${getString(R.string.app_name)}\n${getString(R.string.version, version)}"
        }
    }
}

/*
 * Builds a feedback screen from a preference XML and wires four entries: a Telegram link, an email
 * draft, a store rating link and a share action. Icons are chosen from the host's theme, so the
 * hosting activity must be SettingsActivity. The Telegram and email entries fall back to copying
 * their target to the clipboard with a toast when no app can open it. The rating entry is shown
 * and given a listener only when the installer check reports the Play Store.
 */
package com.zenmevik.explorer.feedback

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.SettingsActivity

class FeedbackFragment : PreferenceFragmentCompat() {
    private var telegramPreference: Preference? = null
    private var emailPreference: Preference? = null
    private var rateAppPreference: Preference? = null
    private var sharePreference: Preference? = null
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.feedback)
        telegramPreference = findPreference("telegram")
        emailPreference = findPreference("email")
        rateAppPreference = findPreference("rate_the_app")
        sharePreference = findPreference("share_the_app")
        // Hidden for sideloaded or other-store installs, matching the guarded listener set further
        // down.
        rateAppPreference?.isVisible = isInstalledFromPlayStore()
        (requireActivity() as SettingsActivity).apply {
            // Any theme other than DarkTheme gets the first icon set; the Telegram entry keeps its
            // XML icon in both cases.
            if(themeResId != R.style.DarkTheme) {
                emailPreference?.icon = requireContext().getDrawable(R.drawable.ic_email_24dp)
                rateAppPreference?.icon = requireContext().getDrawable(R.drawable.ic_star_24dp)
                sharePreference?.icon = requireContext().getDrawable(R.drawable.ic_share_black_24dp)
            } else {
                emailPreference?.icon =
                    requireContext().getDrawable(R.drawable.ic_email_black_24dp)
                rateAppPreference?.icon =
                    requireContext().getDrawable(R.drawable.ic_star_black_24dp)
                sharePreference?.icon = requireContext().getDrawable(R.drawable.ic_share_white_24dp)
            }
        }
        // Returning true marks the click as handled.
        telegramPreference?.setOnPreferenceClickListener {
            try {
                val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_developer"))
                startActivity(deepLink)
            } catch (e: ActivityNotFoundException) {
                val clipboard = context?.getSystemService("clipboard") as ClipboardManager
                val clipData = ClipData.newPlainText("telegram", "https://t.me/example_developer")
                clipboard.setPrimaryClip(clipData)
                MessageToast(requireContext(), getString(R.string.telegram_link_copied))
            }
            true
        }
        emailPreference?.setOnPreferenceClickListener {
            try {
                val packageManager = context?.packageManager
                val packageInfo = packageManager?.getPackageInfo(requireContext().packageName, 0)
                val appVersion = packageInfo?.versionName
                // If the context is detached this is null, and the build text becomes "null".
                val versionCode = context?.packageManager?.getPackageInfo(requireContext().packageName, 0)?.versionCode
                val build = versionCode.toString()
                // The address is the preference's summary text; with version 1.2 and build 12 the
                // subject ends in "1.2 (Build 12). Feedback".
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "mailto:" + emailPreference?.summary +
                                    "?subject=" + "Files X " + appVersion
                                    + " (Build " + build + "). " + "Feedback"
                        )
                    )
                )
            } catch (e: ActivityNotFoundException) {
                val clipboard = context?.getSystemService("clipboard") as ClipboardManager
                val clipData = ClipData.newPlainText("email", emailPreference!!.summary)
                clipboard.setPrimaryClip(clipData)
                MessageToast(requireContext(), getString(R.string.email_copied))
            }
            true
        }
        if(isInstalledFromPlayStore()) {
            rateAppPreference?.setOnPreferenceClickListener {
                // The market scheme asks the store app to open this package's listing.
                context?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${context?.packageName}")
                    )
                )
                true
            }
        }
        sharePreference?.setOnPreferenceClickListener {
            // Shares the store web link for this package as plain text through a chooser, whatever
            // the install source.
            val share = Intent(Intent.ACTION_SEND)
            val applicationLink =
                "https://play.google.com/store/apps/details?id=${requireContext().packageName}"
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, applicationLink)
            startActivity(Intent.createChooser(share, getString(R.string.share_the_app)))
            true
        }
    }
    /**
     * Compares the installer package name with the Play Store's; a null result, such as for a
     * detached context or an unrecorded installer, yields false.
     */
    private fun isInstalledFromPlayStore(): Boolean {
        val installer = context?.packageManager
            ?.getInstallerPackageName(requireContext().packageName)
        return installer == "com.android.vending"
    }
}

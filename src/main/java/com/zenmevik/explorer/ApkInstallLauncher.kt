/*
 * Starts the system package installer for the APK at the given path as soon as the object is
 * constructed, so all of the work happens in init. On API 24 and above it passes a FileProvider
 * content URI with read permission granted. Below that it sends a file URI with the APK MIME type
 * and, if no activity accepts it, retries with a wildcard type. If MainActivity.instance is null,
 * the safe calls skip every launch.
 */
package com.zenmevik.explorer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File

class ApkInstallLauncher(apk: String) {
    init {
        /* Android >= 7 */
        if (Build.VERSION.SDK_INT >= 24) {
            // The FileProvider authority here is the package name. getUriForFile throws
            // IllegalArgumentException for files outside the provider's configured roots.
            MainActivity.instance?.startActivity(
                Intent(Intent(Intent.ACTION_INSTALL_PACKAGE))
                    .setData(
                        FileProvider.getUriForFile(
                            MainActivity.instance!!,
                            MainActivity.instance?.packageName!!, File(apk)
                        )
                    )
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
        /* Android 6, 5, 4 */
        else {
            // The package installer before Android 7 opens only file URIs, not FileProvider content URIs.
            try {
                MainActivity.instance?.startActivity(
                    Intent(Intent(Intent.ACTION_VIEW))
                        .setDataAndType(
                            Uri.fromFile(
                                File(apk)
                            ),
                            "application/vnd.android.package-archive"
                        )
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (e: ActivityNotFoundException) {
                MainActivity.instance?.startActivity(
                    Intent(Intent(Intent.ACTION_VIEW))
                        .setDataAndType(
                            Uri.fromFile(File(apk)),
                            "*/*"
                        )
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
        // The install path is reset to the root after the launch attempt.
        MainActivity.instance?.pendingApkPath = "/"
    }
}

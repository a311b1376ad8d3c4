/*
 * Builds share intents that hand files to other apps through a system chooser. Each method turns
 * its paths into content URIs with FileProvider, using the package name as the authority, and
 * sends an ACTION_SEND_MULTIPLE intent whose MIME type matches the kind of content.
 */
package com.zenmevik.explorer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.zenmevik.explorer.adapters.files.FilesAdapter
import java.io.File

class ShareHelper(private val context: Context) {

    fun shareAudio(audioPath: String) {
        // getUriForFile needs a FileProvider registered with this app's package name as its
        // authority, and it throws IllegalArgumentException if the file lies outside that
        // provider's configured paths.
        val uris = ArrayList<Uri>().apply { add(FileProvider.getUriForFile(context, context.packageName, File(audioPath))) }
        Intent().apply {
            // A single URI still goes through SEND_MULTIPLE with an EXTRA_STREAM list, the same
            // way as the other share methods.
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "audio/*"
            context.startActivity(Intent.createChooser(this, context.getString(R.string.share)))
        }
    }

    fun shareSelectedFiles() {
        val uris = ArrayList<Uri>()
        // Requires FilesAdapter.instance and its cachedPaths to be set, or the !! throws a
        // NullPointerException; an empty cachedPaths list still opens the chooser with no streams.
        FilesAdapter.instance?.cachedPaths!!.forEach { path -> uris.add(FileProvider.getUriForFile(context, context.packageName, File(path))) }
        Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "*/*"
            context.startActivity(Intent.createChooser(this, context.getString(R.string.share)))
        }
    }

    fun shareImage() {
        // Shares the global sharedImagePath rather than a passed path.
        val uris = ArrayList<Uri>().apply { add(FileProvider.getUriForFile(context, context.packageName, File(AppState.sharedImagePath))) }
        Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "image/*"
            context.startActivity(Intent.createChooser(this, context.getString(R.string.share)))
        }
    }

    fun shareText(textPath: String) {
        val uris = ArrayList<Uri>().apply { add(FileProvider.getUriForFile(context, context.packageName, File(textPath))) }
        Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "*/*"
            context.startActivity(Intent.createChooser(this, context.getString(R.string.share)))
        }
    }

    fun shareVideo(videoPath: String) {
        val uris = ArrayList<Uri>().apply { add(FileProvider.getUriForFile(context, context.packageName, File(videoPath))) }
        Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "video/*"
            context.startActivity(Intent.createChooser(this, context.getString(R.string.share)))
        }
    }
}

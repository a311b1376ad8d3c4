package com.zenmevik.explorer

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.zenmevik.explorer.activities.main.MainActivity
import java.io.File

class MimeTypeResolver {
    /**
     * The default context uses !!, so calling this without a context throws when
     * MainActivity.instance is null.
     */
    fun getMimeType(path : String, context: Context = MainActivity.instance!!) : String {
        if (File(path).isFile && File(path).extension != "nomedia" && File(path).extension != "") {
            // The extension is taken from the FileProvider URI's path. getUriForFile throws for
            // files outside the provider's roots.
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(
                Uri.fromFile(File(FileProvider.getUriForFile(
                    context,
                    context.packageName, File(path)).path!!)
                ).toString()
            )
            if (fileExtension != null) {
                try {
                    // Lowercasing makes "PDF" resolve like "pdf". For an unknown extension, !!
                    // turns the null result into the exception caught below.
                    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase())!!
                }
                // Unknown extensions have no MIME type; fall through to the generic one
                catch (e : NullPointerException) { }
            }
        }
        else if (File(path).isDirectory)
            return "resource/folder"
        else if (File(path).extension == "nomedia" || File(path).extension == "")
            return "text/plain"
        return "application/*"
    }
}

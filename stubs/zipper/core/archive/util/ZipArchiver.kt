// Stand-in for an archive library that is not served here (named in the README).
package zipper.core.archive.util

import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * A stand-in for an archive library that is not served here, doing the work on zip4j: adds one
 * file or folder to an archive.
 */
object ZipArchiver
{
    /**
     * Adds source (a file, or a folder with all it holds under its own name) to the archive at
     * zipPath, creating the archive if it is absent and adding to it otherwise. An empty password
     * adds the entries unencrypted, any other encrypts them with AES. Failures are thrown.
     */
    fun zip(source: String, zipPath: String, password: String)
    {
        val parameters = ZipParameters()
        if(password.isNotEmpty())
        {
            parameters.isEncryptFiles = true
            parameters.encryptionMethod = EncryptionMethod.AES
        }
        val zipFile = if(password.isEmpty()) ZipFile(zipPath) else ZipFile(zipPath, password.toCharArray())
        zipFile.use {
            if(File(source).isDirectory) it.addFolder(File(source), parameters)
            else it.addFile(File(source), parameters)
        }
    }
}
